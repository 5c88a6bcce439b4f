/*
 * Writes a multipart body, holding a 20000-byte file part and a short text part, into memory. It
 * then checks the listener's sequence of reported totals against the bytes actually written and
 * against the declared content length.
 */
package nz.co.prinotor.libs.multipart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload as Http2 builds it: a picture part and text parts; the listener hears the running byte count. */
@RunWith(RobolectricTestRunner.class)
public class CustomMultiPartEntityTest {

	@Test
	public void listenerHearsRunningTotalOfBytesWritten() throws Exception {
		final List<Long> counts = new ArrayList<Long>();
		CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
				counts.add(num);
			}
		});
		File picture = File.createTempFile("picture", ".jpg");
		// 20000 zero bytes make the file part large enough that its writing is expected to report
		// progress more than once.
		Files.write(picture.toPath(), new byte[20000]);
		entity.addPart("picture", new FileBody(picture, "image/jpeg"));
		entity.addPart("lat", new StringBody("0"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		assertTrue(counts.size() > 1);
		// Each total must be strictly larger than the one before, and the last must equal every
		// byte written, so the listener gets a running sum, not per-chunk sizes.
		for (int i = 1; i < counts.size(); i++) assertTrue(counts.get(i) > counts.get(i - 1));
		assertEquals(out.size(), (long) counts.get(counts.size() - 1));
		assertEquals(entity.getContentLength(), out.size());
	}
}
