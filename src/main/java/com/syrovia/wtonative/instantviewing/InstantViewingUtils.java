package com.syrovia.wtonative.instantviewing;

import android.net.Uri;

import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.net.HttpUrlConnectionFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;

/**
 * Fetches single articles' manifests and assets from the exploded content service
 * (Endpoints/ExplodedContentService), so an instant viewable folio can be read before all of it is
 * on the device.
 */
@Singleton
public class InstantViewingUtils {

	/** Header of a manifest answer that tells whether the folio is instant viewable. */
	public static final String INSTANT_VIEWABLE_HEADER = "X-Instant-Viewable";

	private final SettingsService _settingsService;
	private final HttpUrlConnectionFactory _connectionFactory;
	private final Lazy<LibraryModel> _libraryModel;

	@Inject
	public InstantViewingUtils(SettingsService settingsService, HttpUrlConnectionFactory connectionFactory,
			Lazy<LibraryModel> libraryModel) {
		_settingsService = settingsService;
		_connectionFactory = connectionFactory;
		_libraryModel = libraryModel;
	}

	/**
	 * Fetches an article's Folio.xml.
	 *
	 * @param outputPath where the manifest is written, or null when only the answer is wanted
	 * @return whether the folio is instant viewable, and where the manifest is served
	 */
	public ContentProviderLocationReponse downloadManifest(String articleId, String articleVersion, String outputPath)
			throws IOException {
		String location = exploded() + "/articles/" + encode(articleId) + "/Folio.xml";
		HttpURLConnection connection = open(location + "?version=" + encode(articleVersion));
		ContentProviderLocationReponse response = new ContentProviderLocationReponse();
		response.setInstantViewable(Boolean.parseBoolean(connection.getHeaderField(INSTANT_VIEWABLE_HEADER)));
		response.setFolioLocation(location);
		InputStream in = connection.getInputStream();
		try {
			if (outputPath != null) {
				copy(in, new File(outputPath));
			}
		} finally {
			in.close();
		}
		return response;
	}

	/**
	 * Fetches one asset of a folio to its local path, unless it is already there.
	 *
	 * @param path the local path of the asset, under the folio's root
	 * @return the bytes fetched (0 when the file was already there), or -1 on failure
	 */
	public long backgroundDownloadAsset(Folio folio, String path) {
		File file = new File(path);
		if (file.exists()) {
			return 0;
		}
		String relative = relativePath(folio, path);
		if (relative == null) {
			DpsLog.w(DpsLogCategory.INSTANTVIEWING, "Asset %s is not inside %s", path, folio);
			return -1;
		}
		try {
			HttpURLConnection connection = open(assetUrl(folio, relative));
			InputStream in = connection.getInputStream();
			try {
				return copy(in, file);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "Background download of %s failed", path);
			return -1;
		}
	}

	/**
	 * @return the served uri of a folio asset that is not on the device yet, otherwise the uri as given
	 */
	public Uri getRemoteUriIfNecessary(Uri uri) {
		if (uri == null || !"file".equals(uri.getScheme()) || new File(uri.getPath()).exists()) {
			return uri;
		}
		try {
			for (Folio folio : _libraryModel.get().getFolios().values()) {
				String relative = relativePath(folio, uri.getPath());
				if (relative != null) {
					return Uri.parse(assetUrl(folio, relative));
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.INSTANTVIEWING, e, "No remote uri for %s", uri);
		}
		return uri;
	}

	private String assetUrl(Folio folio, String relative) throws IOException {
		StringBuilder url = new StringBuilder(exploded()).append("/folios/").append(encode(folio.getId()));
		for (String part : relative.split("/")) {
			url.append('/').append(encode(part).replace("+", "%20"));
		}
		return url.toString();
	}

	/**
	 * @return the path relative to the folio's root with '/' separators, or null when it is outside
	 */
	private static String relativePath(Folio folio, String path) {
		String root = folio.getRoot().getAbsolutePath() + File.separator;
		String absolute = new File(path).getAbsolutePath();
		if (!absolute.startsWith(root)) {
			return null;
		}
		return absolute.substring(root.length()).replace(File.separatorChar, '/');
	}

	private String exploded() throws IOException {
		String url = _settingsService.getString(SettingsService.EXPLODED_CONTENT_SERVICE);
		if (url == null) {
			throw new IOException("No exploded content service endpoint");
		}
		return url;
	}

	private HttpURLConnection open(String url) throws IOException {
		DpsLog.d(DpsLogCategory.INSTANTVIEWING, "[InstantViewing] %s", url);
		HttpURLConnection connection = _connectionFactory.createConnection(url);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
		}
		return connection;
	}

	/**
	 * Writes the stream to a temporary file beside the target and then renames it, so a failed
	 * fetch never leaves a partial file that looks downloaded.
	 */
	private static long copy(InputStream in, File file) throws IOException {
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		long total = 0;
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
			}
		} finally {
			out.close();
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("Cannot write " + file);
		}
		return total;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
