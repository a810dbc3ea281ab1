package com.syrovia.wtonative.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.syrovia.wtonative.ViewerExceptionCode;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.library.operation.exceptions.SectionDownloadException;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Section;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;

/**
 * Downloads one {@link Section} of a folio: its archive is fetched from the fulfillment edge with
 * byte progress, extracted under the folio's root, validated against the archive's entries, and
 * the section is then marked installed. The section is the owner of this operation.
 *
 * @see BaseFolioDownload
 */
public abstract class BaseSectionDownload extends Operation<BaseSectionDownload.Progress> {

	/** Column of the foreign key that points at the Section row. */
	public static final String SECTION = "sectionId";

	private static final int BUFFER_SIZE = 16 * 1024;

	@Inject static DistributionService _distributionService;

	@DatabaseField(columnName = SECTION, foreign = true)
	private Section _section;

	/**
	 * The byte counters of one section download. Each report is a new object, because the folio
	 * download measures the change from the previous report.
	 */
	public static class Progress extends DownloadProgress {
		public Progress(long totalBytes, long bytesDownloaded, long bytesExtracted, long bytesValidated) {
			super(totalBytes);
			setBytesDownloaded(bytesDownloaded);
			setBytesExtracted(bytesExtracted);
			setBytesValidated(bytesValidated);
		}
	}

	protected BaseSectionDownload() {
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		setProgress(new Progress(0, 0, 0, 0));
	}

	/**
	 * The section becomes the owner of this operation.
	 */
	public void setSection(Section section) {
		_section = section;
		setProgress(new Progress(section.getDownloadSize(), 0, 0, 0));
		setOwner(section);
	}

	public Section getSection() {
		return _section;
	}

	@Override
	public void doWork() throws Throwable {
		Folio folio = _section.getFolio();
		File root = folio.getRoot();
		File archive = getArchiveFile();
		long total = _section.getDownloadSize();
		try {
			long downloaded = fetch(folio, archive, total);
			if (total <= 0) {
				total = downloaded;
			}
			extractAndValidate(archive, root, total, downloaded);
		}
		catch (IOException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Section %s of %s failed", _section.getId(), folio.getId());
			throw new SectionDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
					"Section " + _section.getId() + " of " + folio + " failed: " + e.getMessage());
		}
		finally {
			archive.delete();
		}
		_section.setInstalled(_key, true);
		_section.persist();
		onSectionInstalled(_section);
	}

	/**
	 * Called once the section's files are in place and it is marked installed.
	 */
	protected void onSectionInstalled(Section section) {
	}

	/**
	 * Streams the section archive into the given file, reporting the bytes as they come.
	 */
	private long fetch(Folio folio, File archive, long total) throws Throwable {
		archive.getParentFile().mkdirs();
		InputStream in = _distributionService.openSectionArchive(folio.getId(), _section.getId());
		OutputStream out = new FileOutputStream(archive);
		long downloaded = 0;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				downloaded += read;
				updateProgress(new Progress(total, downloaded, 0, 0));
				// a pause waits here, a cancel leaves
				checkForInterruption();
			}
		}
		finally {
			out.close();
			in.close();
		}
		return downloaded;
	}

	/**
	 * Extracts each entry under the root, then checks that every extracted file has the entry's
	 * size. Extracted and validated bytes are reported in proportion to the archive size.
	 */
	private void extractAndValidate(File archive, File root, long total, long downloaded) throws Throwable {
		ZipFile zip = new ZipFile(archive);
		Map<File, Long> extracted = new LinkedHashMap<File, Long>();
		long uncompressed = 0;
		try {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				uncompressed += Math.max(entry.getSize(), 0);
			}
			long done = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			String rootPath = root.getCanonicalPath() + File.separator;
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				checkForInterruption();
				ZipEntry entry = e.nextElement();
				File file = new File(root, entry.getName());
				if (!file.getCanonicalPath().startsWith(rootPath)) {
					throw new IOException("Archive entry outside the folio: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				try {
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				}
				finally {
					out.close();
					in.close();
				}
				extracted.put(file, entry.getSize());
				done += entry.getSize();
				updateProgress(new Progress(total, downloaded, scale(done, uncompressed, total), 0));
			}
			long validated = 0;
			for (Map.Entry<File, Long> file : extracted.entrySet()) {
				if (!file.getKey().isFile() || file.getKey().length() != file.getValue()) {
					throw new IOException("Extracted file does not match the archive: " + file.getKey());
				}
				validated += file.getValue();
				updateProgress(new Progress(total, downloaded, total, scale(validated, uncompressed, total)));
			}
			updateProgress(new Progress(total, downloaded, total, total));
		}
		finally {
			zip.close();
		}
	}

	private static long scale(long part, long whole, long total) {
		return whole <= 0 ? total : part * total / whole;
	}

	/**
	 * The temporary archive sits beside the folio's root, so it is on the same partition.
	 */
	protected File getArchiveFile() {
		Folio folio = _section.getFolio();
		return new File(folio.getRoot().getParentFile(), folio.getId() + "-" + _section.getId() + ".zip.part");
	}

	@Override
	protected void cleanUp() {
		super.cleanUp();
		getArchiveFile().delete();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getId() + ", section " + (_section == null ? null : _section.getId()) + "]";
	}
}
