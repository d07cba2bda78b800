package uk.co.lannono.android;

public class CurrencyChoiceClass
{
    /**
     * 
     * This class is used by the application to determine which form of UI stylings to use
     * when generating text for the screen that relate to pricing and other monetary amounts.
     */
    
	public enum CurrencyChoice
	{
		/**
		 * Arguments are the symbol, the decimal separator, whether the symbol goes before the
		 * amount, and a display title. EURO_SUFFIX formats 1.5 as "1,50 €".
		 */
		GBP('\u00A3', '.', true, "UK Pounds"), 
		EURO_PREFIX('\u20AC', '.', true, "Euros"), 
		EURO_SUFFIX('\u20AC', ',', false, "Euros"), 
		USD('$', '.', true, "US Dollars");
		
		private char symbol;
		private char separator;
		private boolean leading;
		private String title;
		
		CurrencyChoice(char symbol, char separator, boolean leading, String title)
		{
			this.symbol = symbol;
			this.separator = separator;
			this.leading = leading;
			this.title = title;
		}
		
		public char getSymbol()
		{
			return symbol;
		}
		
		public char getSeparator()
		{
			return separator;
		}
		
		public boolean isLeading()
		{
			return leading;
		}
		
		public String getTitle()
		{
			return title;
		}
	}
}
