/*
 * Serves photos from a configured local directory to a WebSocket client for pass production. init
 * reads the directory path from the processor's parameters into imageSource, which the three
 * request handlers share. validImageSource checks that the path is a directory, and nextPicture
 * returns the next loadable image after a given file name as a 180x220 JPEG data URI.
 * deletePictures empties the directory. Each handler answers by sending JSON WebSocketResponse
 * messages through the session, and the file checks run inside AccessController.doPrivileged.
 */
package com.alrorel.serialinterface.processor.membership;

import DrateFen.Tools.Parameters;

import com.alrorel.multilingual.StaticResourceUtil;
import com.alrorel.serialinterface.processor.AbstractProcessor;
import com.alrorel.serialinterface.websocket.data.WebSocketRequestParameter;
import com.alrorel.serialinterface.websocket.data.WebSocketResponse;
import com.alrorel.serialinterface.websocket.util.JsonUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.eclipse.jetty.websocket.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PassProductionProcessor extends AbstractProcessor {
	private static final Logger logger = LoggerFactory.getLogger(PassProductionProcessor.class);
	private static final String FUNC_VALID_IMAGE_SOURCE = "validImageSource";
	private static final String FUNC_NEXT_PICTURE = "nextPicture";
	private static final String FUNC_DELETE_PICTURES = "deletePictures";

	private static final String RET_KEY_FILE_NAME = "fileName";
	private static final String RET_KEY_BASE64 = "base64";

	private static final String BASE64_IMAGE_PREFIX = "data:image/jpg;base64,";

	/**
	 * Empty until init runs, then whatever getParameter returned. In nextPicture and
	 * deletePictures a null path makes new File throw, and the catch turns that into an exception
	 * response.
	 */
	private String imageSource = "";

	/**
	 * Dispatches on the exact, case-sensitive method name. An unknown method gets no response at
	 * all.
	 */
	@Override
	public void process(WebSocketRequestParameter request, Session session) {
		String method = request.getMethod();
		if (method.equals(FUNC_VALID_IMAGE_SOURCE)) {
			validImageSource(request.getParameters(), session);
		} else if (method.equals(FUNC_NEXT_PICTURE)) {
			nextPicture(request.getParameters(), session);
		} else if (method.equals(FUNC_DELETE_PICTURES)) {
			deletePictures(request.getParameters(), session);
		}
	}

	/**
	 * ProcessorFactory calls setParameter before this, so getParameter can already see
	 * imageSource.
	 */
	@Override
	public void init(Session session) {
		imageSource = getParameter("imageSource");
		logger.info("Pass Production processor was initialized, imageSource=" + imageSource);
	}

	public void validImageSource(Parameters p, Session session) {
		final Locale locale = getLocaleFromParameters(p);
		final WebSocketResponse<Boolean> response = new WebSocketResponse<Boolean>();
		response.setMethod(FUNC_VALID_IMAGE_SOURCE);
		boolean valid = false;
		// A null or empty path is reported as invalid without touching the file system. Each
		// branch sends exactly one response.
		if (imageSource != null && imageSource.length() > 0) {
			valid = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> {
				File file = new File(imageSource);
				return (file != null && file.isDirectory());
			});
			if (valid) {
				response.success();
				response.setValue(valid);
			} else {
				response.failed();
				response.setValue(valid);
				response.setMessage("'" + imageSource + "' "
						+ StaticResourceUtil.getResource("i18n_imagesource_is_not_a_valid_directory", locale));
			}
			session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
			return;
		}
		response.failed();
		response.setValue(valid);
		response.setMessage("'" + imageSource + "' "
				+ StaticResourceUtil.getResource("i18n_imagesource_is_not_a_valid_directory", locale));
		session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
	}

	/**
	 * An empty locale tag falls back to StaticResourceUtil.DEFAULT_LOCALE. The locale only selects
	 * the language of the response messages.
	 */
	public Locale getLocaleFromParameters(Parameters p) {
		Locale locale = null;
		String languageTag = p.getString("locale");
		if (languageTag.isEmpty()) {
			locale = StaticResourceUtil.DEFAULT_LOCALE;
		} else {
			try {
				locale = Locale.forLanguageTag(languageTag);
			} catch (Exception e) {
				logger.error("Invalid language tag for printing POS receipt");
				locale = StaticResourceUtil.DEFAULT_LOCALE;
			}
		}
		return locale;
	}

	public void nextPicture(final Parameters p, Session session) {
		final Locale locale = getLocaleFromParameters(p);
		final WebSocketResponse<HashMap<String, String>> response = new WebSocketResponse<HashMap<String, String>>();
		response.setMethod(FUNC_NEXT_PICTURE);
		// The map is created up front so both the empty-result and found-result paths below can
		// fill fileName and base64.
		response.setValue(new HashMap<String, String>());
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			String currentFileName = null;
			try {
				// The client sends back the URL-encoded name that this method returned earlier.
				// Decoding restores the real file name for the comparison below.
				currentFileName = URLDecoder.decode(p.getString("currentFileName"), StandardCharsets.UTF_8.name());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				response.exception();
				response.setMessage(StaticResourceUtil.getResource("i18n_invalid_current_file_name", locale));
				session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
				return null;
			}

			File imageDirectory = null;
			try {
				imageDirectory = new File(imageSource);
				if (!imageDirectory.isDirectory()) {
					response.failed();
					response.setMessage("'" + imageSource + "' "
							+ StaticResourceUtil.getResource("i18n_imagesource_is_not_a_directory", locale));
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.exception();
				response.setMessage(StaticResourceUtil.getResource("i18n_internal_error", locale));
			}

			if (response.isFailedOrException()) {
				session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
				return null;
			}

			final File[] listed = imageDirectory.listFiles();
			// listFiles returns null when the directory cannot be read. Substituting an empty
			// array sends that case down the no-files path.
			final List<File> files = Arrays.asList(listed == null ? new File[0] : listed);
			if (isEmptyDirectory(files)) {
				response.failed();
				response.setMessage(StaticResourceUtil.getResource("i18n_there_is_no_file_under_directory", locale,
						new String[] { imageSource }));
				session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
				return null;
			}

			// Files that cannot be loaded as images are collected here and deleted afterwards
			final ArrayList<File> skipFiles = new ArrayList<File>();
			byte[] data = null;

			// With no current name, the first loadable file is returned. Otherwise the files are
			// walked until the one named currentFileName, and the search continues only after it,
			// so order follows whatever listFiles returns. For entries a.jpg, b.txt and c.jpg with
			// current name a.jpg, b.txt fails to load and goes to skipFiles, and c.jpg is
			// returned.
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				if (skipFiles.contains(file) || !file.isFile() || !file.canRead()) {
					continue;
				}

				if (currentFileName == null || currentFileName.length() <= 0) {
					data = loadPicture(file);
					if (data != null) {
						currentFileName = file.getName();
						break;
					} else {
						skipFiles.add(file);
					}
				} else if (file.getName().equals(currentFileName)) {
					for (int j = i + 1; j < files.size(); j++) {
						file = files.get(j);
						if (skipFiles.contains(file) || !file.isFile() || !file.canRead()) {
							continue;
						}
						data = loadPicture(file);
						if (data != null) {
							currentFileName = file.getName();
							break;
						} else {
							skipFiles.add(file);
						}
					}

					// Stops the outer walk once a successor is found. Otherwise the walk
					// continues, but no later entry can share the matched name.
					if (data != null) {
						break;
					}
				}
			}

			// This includes files that exist but did not decode as an image or could not be
			// re-encoded, since loadPicture returns null for both.
			if (skipFiles.size() > 0) {
				skipFiles.forEach(skipFile -> skipFile.delete());
			}

			// When there is no successor, or the current name is not in the directory, the
			// response is a success with empty fileName and base64, not a failure.
			if (data == null) {
				response.success();
				response.getValue().put(RET_KEY_FILE_NAME, "");
				response.getValue().put(RET_KEY_BASE64, "");
				session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
				return null;
			} else {
				response.success();
				try {
					response.getValue().put(RET_KEY_FILE_NAME,
							URLEncoder.encode(currentFileName, StandardCharsets.UTF_8.name()));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					response.exception();
					response.setMessage(StaticResourceUtil.getResource("i18n_cannot_encode_the_file_name", locale));
					session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
					return null;
				}
				response.getValue().put(RET_KEY_BASE64, generateImageBase64(data));
				session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
				return null;
			}
		});
	}

	/**
	 * Reads the whole file into an array sized by its length. It then decodes it once only to
	 * confirm it is a non-empty image before scaling. Any read error returns null.
	 */
	private static byte[] loadPicture(File file) {
		byte[] data = null;
		if (file == null || !file.exists()) {
			return data;
		}
		data = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			int offset = 0;
			while (offset < data.length) {
				// read may return fewer bytes than asked for, so the loop keeps filling from the
				// current offset until the array is full or the stream ends.
				int count_read = fis.read(data, offset, data.length - offset);
				if (count_read == -1) {
					break;
				}
				offset += count_read;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		BufferedImage image = null;
		try {
			image = ImageIO.read(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (image == null || image.getHeight(null) <= 0 || image.getWidth(null) <= 0) {
			return null;
		}
		
		data = scaleImage(data);
		return data;
	}
	
	/**
	 * Resizes the image to cover 180x220, centre-crops the overflow and re-encodes it as JPEG.
	 * Returns null when the bytes cannot be decoded or written.
	 */
	public static byte[] scaleImage(byte[] images) {
		ByteArrayInputStream in = new ByteArrayInputStream(images);
		BufferedImage image = null;
		try {
			image = ImageIO.read(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (image == null) {
			return null;
		}
		
		int desired_width = 180;
		int desired_height = 220;
		int source_right = 0;
		int source_bottom = 0;
		int source_left = 0;
		int source_top = 0;
		
		int image_width = image.getWidth();
		int image_height = image.getHeight();
		if (image_width <= 0 || image_height <= 0) {
			return null;
		}
		
		if (image_width != desired_width || image_height != desired_height) {
			double x_scale = (double)desired_width / (double)image_width;
			double y_scale = (double)desired_height / (double)image_height;
			// Taking the larger scale makes both sides at least the target. For a 360x300 image, x
			// is 0.5 and y is 0.733, so scale 0.733 gives 264x220. The +0.9 pushes fractional
			// results up so truncation does not leave a side one pixel short.
			double scale = Math.max(x_scale, y_scale);
			int new_width = (int)((double)image_width * scale + 0.9);
			int new_height = (int)((double)image_height * scale + 0.9);
			// The RGB target has no alpha channel, which matches the JPEG output written below.
			BufferedImage bi = new BufferedImage(new_width, new_height, BufferedImage.TYPE_INT_RGB);
			bi.createGraphics().drawImage(image, 0, 0, new_width, new_height, 0, 0, image_width, image_height, null);
			image = bi;
			image_width = new_width;
			image_height = new_height;
		}
		
		// Cropping takes equal margins from both ends. For a width of 264, left is 42 and right is
		// 222, leaving 180. When the excess is odd, integer division leaves the result one pixel
		// wider, so a width of 181 stays 181.
		if (image_width > desired_width || image_height > desired_height) {
			source_right = image_width;
			if (image_width > desired_width) {
				source_left = (image_width - desired_width) / 2;
				source_right = image_width - source_left;
			}
			
			source_bottom = image_height;
			if (image_height > desired_height) {
				source_top = (image_height - desired_height) / 2;
				source_bottom = image_height - source_top;
			}
			BufferedImage bi = new BufferedImage(source_right - source_left, source_bottom - source_top, BufferedImage.TYPE_INT_RGB);
			bi.createGraphics().drawImage(image, 0, 0, source_right - source_left, source_bottom - source_top, source_left, source_top, source_right, source_bottom, null);
			image = bi;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return out.toByteArray();
	}

	private static String generateImageBase64(byte[] data) {
		String b64Str = "";
		if (data == null || data.length <= 0) {
			return b64Str;
		}
		Base64.Encoder encoder = Base64.getEncoder();
		// The data URI prefix lets the client use the string directly as an image source. Null or
		// empty data yields an empty string.
		b64Str = BASE64_IMAGE_PREFIX + encoder.encodeToString(data);
		return b64Str;
	}

	private static boolean isEmptyDirectory(List<File> files) {
		// A directory holding only subdirectories counts as empty, since no entry there could be a
		// picture.
		return files == null || files.isEmpty() || files.stream().allMatch(file -> file.isDirectory());
	}

	public void deletePictures(final Parameters p, Session session) {
		final Locale locale = getLocaleFromParameters(p);
		final WebSocketResponse<String> response = new WebSocketResponse<String>();
		response.setMethod(FUNC_DELETE_PICTURES);
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			File imageDirectory = null;
			try {
				imageDirectory = new File(imageSource);
				if (!imageDirectory.isDirectory()) {
					response.failed();
					response.setMessage("'" + imageSource + "' "
							+ StaticResourceUtil.getResource("i18n_imagesource_is_not_a_directory", locale));
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.exception();
				response.setMessage(StaticResourceUtil.getResource("i18n_unable_to_read_imagesource", locale,
						new String[] { imageSource }));
			}
			if (response.isFailedOrException()) {
				session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
				return null;
			}
			List<File> files = Arrays.asList(imageDirectory.listFiles());
			if (isEmptyDirectory(files)) {
				response.failed();
				response.setMessage(StaticResourceUtil.getResource("i18n_there_is_no_file_under_directory", locale,
						new String[] { imageSource }));
				session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
				return null;
			}

			// Every entry is deleted, and File.delete removes a subdirectory only when it is
			// empty. The individual delete results are ignored and the response is success
			// regardless.
			files.forEach(file -> file.delete());
			response.success();
			session.getRemote().sendStringByFuture(JsonUtils.writeValueAsString(response));
			return null;
		});
	}

}
