/*
 * Background job for a LicenseUpdaterService: it posts the responseData and signature extras of
 * the given intent as a URL-encoded form, reads the reply to its end, then stops the service. With
 * a null intent it does nothing, not even stopping the service.
 */
package unnamed;

import android.content.Intent;

import com.syvorio.hamradio.nkccluster.net.LicenseUpdaterService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class LicenseUploader implements Runnable {
	private Intent intent=null;
	
	final LicenseUpdaterService service;

	public LicenseUploader(LicenseUpdaterService licenseUpdaterService,
			Intent intent) {
		service=licenseUpdaterService;
		
		this.intent=intent;
	}

	public void run() {
		URL url;
		
		URLConnection conn;
		OutputStreamWriter wr;
		
		BufferedReader bufferedReader; 
		
		String data="";
		String line_buffer="";
		
		if (intent!=null) {
			try {
				url = new URL("https://www.licenses.example/apps/licenseupdate.php");
				
				conn = url.openConnection();
				// Only the read timeout is set, ten seconds; the connect timeout keeps the
				// URLConnection default.
				conn.setReadTimeout(1000*10);
				// setDoOutput lets the connection carry a request body, which an HTTP connection
				// sends as a POST.
				conn.setDoOutput(true);
			
				// Names and values are each UTF-8 URL-encoded and joined as name=value&name=value,
				// the form body layout.
				data=URLEncoder.encode("responseData","UTF-8")+"="+URLEncoder.encode(intent.getStringExtra("responseData"),"UTF-8");
				data+="&"+URLEncoder.encode("signature","UTF-8")+"="+URLEncoder.encode(intent.getStringExtra("signature"),"UTF-8");
				
				wr=new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();
				
				//that's all folks... we don't care about the response
				bufferedReader=new BufferedReader(new InputStreamReader(conn.getInputStream()));				
				// Opening the input stream sends the request and waits for the reply; this loop
				// discards it line by line until the end.
				while ((line_buffer=bufferedReader.readLine())!=null) {
					;
				}
				wr.close();
				bufferedReader.close();	
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}	
			
			// Network errors are caught above, so the service is stopped after both success and
			// failure.
			service.stopSelf();
		}
	}

}
