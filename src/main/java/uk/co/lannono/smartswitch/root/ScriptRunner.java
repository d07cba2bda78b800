package uk.co.lannono.smartswitch.root;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A class to run a string of shell commands as root.
 */
public class ScriptRunner {
	private static final boolean LOGGING = false;
	private File tmpScriptFile = null;
	private File logFile = null;
	private StringBuilder scriptContent = new StringBuilder();
	private StringBuilder stdOut = null;
	private StringBuilder stdErr = null;
	private int exitCode = 0;
	
	/**
	 * @param context Required to find the cache directory.
	 * @param commands A list of commands, separated by "\n".
	 */
	public ScriptRunner(Context context, String commands) {
		File cacheDir = context.getCacheDir();
		String scriptFilename = "ss_tmp_script.sh";
		tmpScriptFile = new File(cacheDir, scriptFilename);
		
		formatScript(commands);
	}
	
	/**
	 * Turns a string of newline separated commands into a script 
	 * that can be read by /system/bin/sh (adding an exit command) 
	 * and writes it to scriptContent.
	 */
	private void formatScript(String commands) {
		
		// The shebang line is added only when /system/bin/sh exists; otherwise the script starts
		// directly with the commands.
		if(new File("/system/bin/sh").exists())
			scriptContent.append("#!/system/bin/sh\n");
		
		scriptContent.append(commands);
		// Keeps "exit" on its own line, so "ls" becomes "ls\nexit\n". An empty command string
		// gives a blank line followed by exit.
		if(!commands.endsWith("\n"))
			scriptContent.append("\n");
		// A plain exit ends the script with the status of the last command run.
		scriptContent.append("exit\n");
	}
	
	/**
	 * Creates a file, writes the script in scriptContent to it, 
	 * calls "chmod 700" and "su -c /path/to/script". Waits for 
	 * it to finish. Gathers the result into stdOut, stdErr and 
	 * exitCode. Deletes the temporary file.
	 * @throws IOException If the script can't be created or run.
	 */
	public synchronized void runScript() throws IOException {
		//create the script
		this.tmpScriptFile.createNewFile();
		if(this.logFile != null) 
			this.logFile.createNewFile();
		
		String path = this.tmpScriptFile.getAbsolutePath();
		
		// createNewFile returns false when the file is already there, so the check is on
		// existence. A leftover script is reused.
		if(!this.tmpScriptFile.exists())
			throw new IOException("Can't create temp script file");
		
		try {
			//Change the permissions.
			Runtime.getRuntime().exec("chmod 700 "
					+path)
					.waitFor();
			
			//Write to the file.
			FileWriter fw = new FileWriter(this.tmpScriptFile);
			// FileWriter truncates any earlier content, and the mode set by chmod is kept.
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(this.scriptContent.toString());
			bw.close();
			
			//Run the file.
			Process proc = Runtime.getRuntime().exec("su -c "+path);
			
			//Read std out and err.
			InputStreamReader stdout = new InputStreamReader(proc.getInputStream());
			InputStreamReader stderr = new InputStreamReader(proc.getErrorStream());
			String line;
			
			this.stdOut = new StringBuilder();
			BufferedReader stdOutReader = new BufferedReader(stdout, 8192);
			// Stderr is read on its own thread while stdout is read here, so a script that fills
			// one pipe never waits on the other. Lines are joined with "\n", with no trailing
			// newline.
			this.stdErr = new StringBuilder();
			final BufferedReader stdErrReader = new BufferedReader(stderr, 8192);
			Thread stdErrThread = new Thread() {
				public void run() {
					String errLine;
					try {
						while( (errLine = stdErrReader.readLine()) != null) {
							if(stdErr.length() > 0)
								stdErr.append("\n");
							stdErr.append(errLine);
						}
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
			};
			stdErrThread.start();
			while( (line = stdOutReader.readLine()) != null) {
				if(stdOut.length() > 0)
					stdOut.append("\n");
				stdOut.append(line);
			}
			stdErrThread.join();
			
			// This is the exit code of the su process.
			this.exitCode = proc.waitFor();
			
			//Close the beast!
			stdOutReader.close();
			stdErrReader.close();
			proc.destroy();

			//Delete the script.
			this.tmpScriptFile.delete();
		}
		catch(InterruptedException e) {
			e.printStackTrace();
			throw new IOException("Interrupted exception");
		}
	}


	/**
	 * Null until runScript has run, else contains std out.
	 * @return A string buffer should you need to fill it.
	 */
	public StringBuilder getStdOut() {
		return stdOut;
	}

	/**
	 * Null until runScript has run, else contains std err.
	 * @return A string buffer should you need to fill it.
	 */
	public StringBuilder getStdErr() {
		return stdErr;
	}

	public int getExitCode() {
		return exitCode;
	}
}
