package au.beldelix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class ImageLoader {

	public static final String _PATH = "/data/data/au.evsatix/feedImages/";
	
	// downloads the favicon of the given site into the feed images folder
	public static Boolean DownloadImage(String imageURL, String fileName) {
		Boolean success = true;
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{
			// The file name is appended directly, so imageURL must end with a slash to reach the
			// site root.
			URL url = new URL(imageURL + "favicon.ico");
			
			File f = new File(_PATH);
			
			// mkdir creates only the last directory and its result is ignored. A failure surfaces
			// as an IOException when writing, and the method returns false.
			if (!f.isDirectory()) {
				f.mkdir();
			}
			
			File file = new File(_PATH + fileName + ".ico" );
		
			URLConnection ucon = url.openConnection();
			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
	
			// Reads one byte at a time into a buffer that starts at 50 bytes and grows as needed.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
	
			// Replaces any file already saved under this name.
			fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.close();
			
		}
		catch (IOException e)
		{
			success = false;
		}
		finally
		{
			// The download and the icon file are closed on every path; a second close does nothing.
			try { if (is != null) is.close(); } catch (IOException e) {}
			try { if (fos != null) fos.close(); } catch (IOException e) {}
		}
		return success;
	}
	
}
