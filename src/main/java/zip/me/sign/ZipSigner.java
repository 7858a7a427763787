/*
 * Builds a signed copy of a zip in two passes over the input. The first pass hashes every file
 * entry into MANIFEST.MF text, and for each entry it also collects a digest of that entry's
 * manifest section for CERT.SF. The second pass writes the three META-INF files and then copies
 * every entry across, leaving out any earlier signature files. The key and certificate come from
 * the app's assets. Everything is held in memory before the output is opened, so a failure while
 * hashing or signing creates no file.
 */
package zip.me.sign;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Signs an update zip the way jarsigner does: MANIFEST.MF with a SHA-256 digest of every entry,
 * CERT.SF with digests of the manifest and its sections, and CERT.RSA, a CMS signature of CERT.SF
 * made with the test key that ships in the assets.
 */
public class ZipSigner {

	/**
	 * Also written as the Created-By value in both MANIFEST.MF and CERT.SF.
	 */
	private static final String TAG = "ZipSigner";
	private static final String KEY_ASSET = "testkey.pk8";
	private static final String CERT_ASSET = "testkey.x509.pem";
	private static final String MANIFEST = "META-INF/MANIFEST.MF";

	/**
	 * Writes the signed copy of the input zip to the output path. Returns true only when it was
	 * written and signed; otherwise a partial output is deleted.
	 */
	public static boolean signZIP(Context context, String inputZipPath, String outputZipPath) {
		File output = new File(outputZipPath);
		ZipFile input = null;
		ZipOutputStream out = null;
		try {
			input = new ZipFile(inputZipPath);
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(readAll(context.getAssets().open(KEY_ASSET))));
			InputStream certIn = context.getAssets().open(CERT_ASSET);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(certIn);
			certIn.close();

			ByteArrayOutputStream manifest = new ByteArrayOutputStream();
			ByteArrayOutputStream sections = new ByteArrayOutputStream();
			writeLine(manifest, "Manifest-Version: 1.0");
			writeLine(manifest, "Created-By: " + TAG);
			// The blank line ends the main attributes; entry sections follow it.
			manifest.write("\r\n".getBytes("UTF-8"));
			for (Enumeration<? extends ZipEntry> e = input.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Old signature files are left out here and in the copy loop, since the new ones
				// replace them.
				if (entry.isDirectory() || isSignatureFile(entry.getName())) continue;
				ByteArrayOutputStream section = new ByteArrayOutputStream();
				writeLine(section, "Name: " + entry.getName());
				// The entry digest is Base64 of SHA-256 over the entry's uncompressed bytes.
				writeLine(section, "SHA-256-Digest: " + digest(readAll(input.getInputStream(entry))));
				section.write("\r\n".getBytes("UTF-8"));
				manifest.write(section.toByteArray());
				writeLine(sections, "Name: " + entry.getName());
				// CERT.SF digests the exact bytes of this manifest section, trailing blank line
				// included. That is why the section is built once and the same bytes go both into
				// the manifest and into this digest.
				writeLine(sections, "SHA-256-Digest: " + digest(section.toByteArray()));
				sections.write("\r\n".getBytes("UTF-8"));
			}
			byte[] manifestBytes = manifest.toByteArray();

			ByteArrayOutputStream sf = new ByteArrayOutputStream();
			writeLine(sf, "Signature-Version: 1.0");
			writeLine(sf, "Created-By: " + TAG);
			writeLine(sf, "SHA-256-Digest-Manifest: " + digest(manifestBytes));
			sf.write("\r\n".getBytes("UTF-8"));
			// CERT.SF is laid out as main attributes, then a blank line, then the per-section
			// digests in entry order.
			sf.write(sections.toByteArray());
			byte[] sfBytes = sf.toByteArray();

			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().build()).build(
					new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
			generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			// Passing false makes the signature detached: CERT.RSA holds the signer info and
			// certificate but not the CERT.SF bytes.
			byte[] signature = generator.generate(new CMSProcessableByteArray(sfBytes), false).getEncoded();

			out = new ZipOutputStream(new FileOutputStream(output));
			// The manifest and signature files are written ahead of all content entries.
			putEntry(out, MANIFEST, manifestBytes);
			putEntry(out, "META-INF/CERT.SF", sfBytes);
			putEntry(out, "META-INF/CERT.RSA", signature);
			for (Enumeration<? extends ZipEntry> e = input.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (isSignatureFile(entry.getName())) continue;
				// Directories are copied as empty entries so the folder structure is kept.
				putEntry(out, entry.getName(), entry.isDirectory() ? new byte[0]
						: readAll(input.getInputStream(entry)));
			}
			// Clearing out after a successful close stops the catch block from closing it again.
			out.close();
			out = null;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed signing " + inputZipPath, e);
			// The half-written output is closed and then deleted before false is returned.
			close(out);
			output.delete();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// nothing more to do
				}
			}
		}
	}

	private static boolean isSignatureFile(String name) {
		// The comparison is case-insensitive, so "meta-inf/cert.sf" also counts as a signature
		// file.
		String upper = name.toUpperCase();
		return upper.equals(MANIFEST) || (upper.startsWith("META-INF/") && (upper.endsWith(".SF")
				|| upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC")));
	}

	private static String digest(byte[] data) throws Exception {
		// NO_WRAP keeps the Base64 digest free of line breaks so it fits in one manifest value.
		return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP);
	}

	/**
	 * Writes a manifest line; a line over 72 bytes goes on in lines that start with a space.
	 */
	private static void writeLine(ByteArrayOutputStream out, String line) throws IOException {
		byte[] bytes = line.getBytes("UTF-8");
		int start = 0;
		// The first line carries 72 bytes and each continuation carries 71, because its leading
		// space uses one. For example, a 150-byte line is written as 72, then 71, then 7 bytes.
		int room = 72;
		while (bytes.length - start > room) {
			out.write(bytes, start, room);
			out.write("\r\n ".getBytes("UTF-8"));
			start += room;
			room = 71;
		}
		out.write(bytes, start, bytes.length - start);
		out.write("\r\n".getBytes("UTF-8"));
	}

	private static void putEntry(ZipOutputStream out, String name, byte[] data) throws IOException {
		// A new ZipEntry is used, so the copy gets the stream's default method and a fresh
		// timestamp rather than the input entry's settings.
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		// The stream is closed here, so callers hand it over and do not close it themselves.
		in.close();
		return bytes.toByteArray();
	}

	private static void close(ZipOutputStream out) {
		if (out == null) return;
		try {
			out.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}
}
