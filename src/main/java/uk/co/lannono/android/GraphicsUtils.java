/*
 * Builds a 20-float, row-major 4x5 matrix for ColorMatrix that turns each pixel's weighted
 * luminance into a tint of the given colour, blended with identity by amount.
 */
package uk.co.lannono.android;

public final class GraphicsUtils
{

    public static final float[] produceColorizationMatrix(int colour, float amount)
    {
        final float invamount = 1.0f - amount;

        // The alpha byte is ignored, and each channel is scaled to 0..1.
        final float r = (float) (colour >> 16 & 0xFF) / 255f;
        final float g = (float) (colour >> 8 & 0xFF) / 255f;
        final float b = (float) (colour & 0xFF) / 255f;

        final float rwgt = 0.3086f;
        final float gwgt = 0.6094f;
        final float bwgt = 0.0820f;

        final float[] mat = new float[] { 
        		amount * r * rwgt + invamount,
        		amount * r * gwgt, 
        		amount * r * bwgt, 
        		0, 0, 
        		amount * g * rwgt,
                amount * g * gwgt + invamount, 
                amount * g * bwgt, 0, 0, 
                amount * b * rwgt,
                amount * b * gwgt, 
                amount * b * bwgt + invamount, 0, 0, 0, 0, 0, 1, 0 };

        return mat;
    }

}
