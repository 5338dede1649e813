/*
 * Unpacks a zip archive read from a URL into an existing, writable directory. It limits bytes per
 * file, total bytes and the number of files, with the limits taken from fields that the
 * constructor sets to defaults. The public extract opens the stream and passes the limits to a
 * static worker. The worker walks the entries in order, rejects any entry whose canonical path
 * leaves the directory, creates directories and copies file data in 16 KiB chunks while counting.
 * A breached limit, a rejected path or an I/O error returns false, and files already written stay
 * on disk.
 */
package org.jp.illg.nora.updater.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipExtractor {

	private static final Logger log = LoggerFactory.getLogger(ZipExtractor.class);

	/**
	 * The limits are in bytes, so 100 * 1024 * 1024 = 104,857,600.
	 */
	private static final long maxTotalSizeDefault = 100 * 1024 * 1024;
	private static final long maxFileSizeDefault = 50 * 1024 * 1024;
	private static final long maxFileCountDefault = 1000;

	private long maxTotalSize;
	private long maxFileSize;
	private long maxFileCount;


	public ZipExtractor() {
		this.maxTotalSize = maxTotalSizeDefault;
		this.maxFileSize = maxFileSizeDefault;
		this.maxFileCount = maxFileCountDefault;
	}

	/**
	 * Returns false when the URL cannot be opened or read or when extraction fails. The
	 * try-with-resources block closes the stream on every path.
	 */
	public final boolean extract(final URL targetUrl, final File targetDirectory) {

		try(ZipInputStream zis =
				new ZipInputStream(
						new BufferedInputStream(targetUrl.openStream(), 128 * 1024))){

			return extract(getMaxTotalSize(), getMaxFileSize(), getMaxFileCount(), zis, targetDirectory);

		}catch (IOException ex) {
			if(log.isErrorEnabled()) {
				log.error("Update error.", ex);
			}
		}

		return false;
	}

	private static final boolean extract(
		final long maxTotalSize,
		final long maxFileSize,
		final long maxFileCount,
		final ZipInputStream zis,
		final File targetDirectory
	) throws IOException {

		// The target directory must already exist. It is never created here.
		if(!targetDirectory.exists() || !targetDirectory.canWrite()){

			if(log.isErrorEnabled()) {
				log.error("Could not write to target directory = " + targetDirectory);
			}

			return false;
		}

		long fileCount = 0;
		long totalSize = 0;

		for(ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {

			if(log.isTraceEnabled()) {
				log.trace("Extract zip entry " + zipEntry.getName());
			}

			final String zipName = zipEntry.getName();

			try {
				final File target = new File(targetDirectory, zipName).getCanonicalFile();

				// Reject entries that resolve outside the target directory
				final String targetPath = target.getCanonicalPath();
				final String basePath = targetDirectory.getCanonicalPath();
				// Adding the separator keeps a sibling such as "/data/out2" from passing as a
				// prefix match of "/data/out". The base path already ends with a separator only
				// for a root such as "/".
				final String basePrefix =
					basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				if(!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
				{
					if(log.isErrorEnabled()) {
						log.error("Invalid target path = " + targetDirectory);
					}

					return false;
				}

				// Directory entries skip the counting below, so they add to neither the file count
				// nor the sizes.
				if(zipEntry.isDirectory()) {
					target.mkdirs();
					continue;
				}

				if(!target.getParentFile().exists()) {
					target.getParentFile().mkdirs();
				}

				final byte[] buffer = new byte[16384];

				try(BufferedOutputStream outputStream =
						new BufferedOutputStream(new FileOutputStream(target))) {
					long fileSize = 0;
					int readBytes =0;
					// read returns -1 at the end of the entry, so the loop stops there.
					while((readBytes = zis.read(buffer, 0, buffer.length)) > 0){
						outputStream.write(buffer, 0, readBytes);

						fileSize += readBytes;
						// totalSize sums uncompressed bytes across all entries, not archive bytes.
						totalSize += readBytes;

						// Each limit is checked after the chunk is written. A rejected file
						// therefore stays on disk, with up to one buffer (16 KiB) past the limit.
						if(fileSize > maxFileSize) {
							if(log.isErrorEnabled()) {
								log.error("File size is exceed = " + zipEntry.getName());
							}

							return false;
						}

						if(totalSize > maxTotalSize) {
							if(log.isErrorEnabled()) {
								log.error("Total extract size is exceed");
							}

							return false;
						}
					}

					outputStream.flush();
				}
			}finally {
				// Runs even when copying stops partway, which moves the stream to the end of the
				// current entry.
				zis.closeEntry();
			}

			// A file is counted only after it is written. With a limit of 1000, the 1001st file is
			// fully extracted before false is returned.
			fileCount += 1;
			if(fileCount > maxFileCount) {
				if(log.isErrorEnabled()) {
					log.error("Total file count is exceed");
				}

				return false;
			}

		}

		return true;
	}


	/**
	 * @return the maxTotalSize
	 */
	public long getMaxTotalSize() {
		return maxTotalSize;
	}

	/**
	 * @return the maxFileSize
	 */
	public long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * @return the maxFileCount
	 */
	public long getMaxFileCount() {
		return maxFileCount;
	}

}
