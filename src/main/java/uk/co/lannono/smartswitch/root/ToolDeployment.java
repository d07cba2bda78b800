package uk.co.lannono.smartswitch.root;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import uk.co.lannono.smartswitch.R;

/**
 * Picks iptables to match the CPU reported in /proc/cpuinfo.
 */
public final class ToolDeployment {
	private enum ToolVersion {
		ARM6,
		OTHER
	}
	
	private Context context = null;
	private ToolVersion version;
	
	public ToolDeployment(Context context) {
		this.context = context;
		version = determineVersion();
	}

	private ToolVersion determineVersion() {
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr, 8192);
			
			String line;
			while( (line = br.readLine()) != null) {
				// Only a "Processor" line containing "ARMv6" selects ARM6. Read errors and no
				// match both give OTHER.
				if(line.startsWith("Processor"))
					if(line.contains("ARMv6"))
						return ToolVersion.ARM6;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return ToolVersion.OTHER;
	}

	/**
	 * Deploys busybox to the cache directory.
	 * @return True if successful.
	 */
	public boolean deployBusybox() {
		// The same busybox binary is used for every CPU version.
		int resID = R.raw.busybox_g1;
			
		try {
			return deployGenericFile(resID, new File(context.getCacheDir(), "busybox"));
		} catch (IOException e) { 
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Deploys the version of iptables matching the phone architecture.
	 * @return True if successful.
	 */
	public boolean deployIptables() {
		int resID;
		
		// ARM6 uses iptables_g1 and every other CPU uses iptables_n1.
		switch(version) {
		case ARM6:
			resID = R.raw.iptables_g1;
			break;
		default:
			resID = R.raw.iptables_n1;
			break;
		}
			
		try {
			return deployGenericFile(resID, new File(context.getCacheDir(), "iptables"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Deploys a binary to a file then tries to chmod 775 it.
	 * Does nothing if the file already exists.
	 * @param resID Raw resource holding the binary.
	 * @param destination File to write the binary to.
	 * @return True if successful.
	 * @throws IOException If copying or chmod fails.
	 */
	private boolean deployGenericFile(int resID, File destination) throws IOException {
		// An existing destination is never overwritten, even if it came from another resource, and
		// true is still returned.
		if(!destination.exists()) {
			//Open the raw resource as a stream.
			InputStream ins = context.getResources()
				.openRawResource(resID);
			
			//Create the destination file.
			FileOutputStream fos = new FileOutputStream(destination);
			
			//Copy the resource into the file.
			byte[] buffer = new byte[1024];
			int readBytes;
			while( (readBytes = ins.read(buffer)) != -1) {
				// Only the bytes actually read are written. For example, 2500 bytes go out as
				// 1024, 1024 and 452.
				fos.write(buffer, 0, readBytes);
			}
			
			//Set permissions.
			try {
				// 775 gives owner and group full access, and others read and execute.
				Runtime.getRuntime().exec("chmod 775 "
						+destination.getAbsolutePath())
						.waitFor();
			}
			catch(InterruptedException e) {
				e.printStackTrace();
				throw new IOException("Chmod interrupted");
			}
			
			//Close the file handles.
			fos.close();
			ins.close();
		}
		return true;
	}
}
