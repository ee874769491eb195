/*
 * Turns XML into HelmetFile or CameraMenu lists with a pull parser that walks events until
 * END_DOCUMENT. Objects start on an opening tag and are added to the result on the matching
 * closing tag. File and remote menu XML is fetched as a stream from a URL through OkHttpManager.
 * Menu XML can also be read from the bundled camera_menu resource. The two menu parsers run the
 * same tag loop, one over a stream and one over an XmlResourceParser.
 */
package unnamed;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.CameraMenu;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.CameraMenuItem;
import com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity.HelmetFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HelmetXmlParser {

	public static final String TAG = "XmlParserHelper";

	/**
	 * Parsing a series of bytes in xml format to a list of {@link HelmetFile}. The inputStream
	 * is fetched from {@code url}.
	 *
	 * @param url request url
	 * @return the generated {@link HelmetFile} list
	 */
	public static List<HelmetFile> parseHelmetFiles(String url)
			throws IOException, XmlPullParserException {
		// Stays empty if no file element closes, and is then returned as is.
		List<HelmetFile> fileList = new ArrayList<>();
		InputStream inputStream = null;
		try {
			// Opened before the try, so the finally block closes it on every exit, normal or
			// thrown.
			inputStream = OkHttpManager.getInstance().fetchStream(url);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream, "UTF-8");

			HelmetFile currentFile = null;

			int eventType = parser.getEventType();
			// Each branch that calls nextText moves the parser to that element's end tag, so the
			// next() below goes on past it.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("file".equalsIgnoreCase(parser.getName())) {
							// A new file replaces the current one; child tags that appear before
							// any file tag are skipped.
							currentFile = new HelmetFile();
						} else if ("name".equalsIgnoreCase(parser.getName())) {
							if (currentFile != null) {
								// The tag name and the setter differ here and below: name text
								// sets id; format's size and fps attributes set name and date and
								// its text sets time; attr sets path; time sets title.
								currentFile.setId(parser.nextText());
							}
						} else if ("format".equalsIgnoreCase(parser.getName())) {
							if (currentFile != null) {
								currentFile.setName(parser.getAttributeValue(null, "size"));
								currentFile.setDate(parser.getAttributeValue(null, "fps"));
								currentFile.setTime(parser.nextText());
							}
						} else if ("size".equalsIgnoreCase(parser.getName())) {
							if (currentFile != null) {
								String sizeText = parser.nextText();
								if (!TextUtils.isEmpty(sizeText)) {
									// Text that is not a number makes Long.valueOf throw
									// NumberFormatException out of this method; empty text leaves
									// size unchanged.
									currentFile.setSize(Long.valueOf(sizeText).longValue());
								}
							}
						} else if ("attr".equalsIgnoreCase(parser.getName())) {
							if (currentFile != null) {
								currentFile.setPath(parser.nextText());
							}
						} else if ("time".equalsIgnoreCase(parser.getName())) {
							if (currentFile != null) {
								currentFile.setTitle(parser.nextText());
							}
						} else if ("amount".equalsIgnoreCase(parser.getName())) {
							// Only logged; the count is not checked against the list.
							AppLog.debug(TAG, "file amount:" + parser.nextText());
						}
						break;

					case XmlPullParser.END_TAG:
						// The file is added here but not cleared, so it stays current until the
						// next file tag.
						if ("file".equalsIgnoreCase(parser.getName()) && currentFile != null) {
							fileList.add(currentFile);
						}
						break;

					default:
						break;
				}
				eventType = parser.next();
			}

			return fileList;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Parsing a series of bytes in xml format to a list of {@link CameraMenu}. The inputStream
	 * is fetched from {@code url}.
	 *
	 * @param url request url
	 * @return the generated {@link CameraMenu} list
	 */
	public static List<CameraMenu> parseCameraMenus(String url)
			throws IOException, XmlPullParserException {
		InputStream inputStream = OkHttpManager.getInstance().fetchStream(url);
		// Passes true so the fetched stream is closed once parsing ends.
		return parseCameraMenu(inputStream, true);
	}

	/**
	 * Parsing a series of bytes in xml format to a list of {@link CameraMenu}.
	 *
	 * @param inputStream input stream which contains series of bytes in xml data
	 * @param needClose if need close current {@code inputStream},
	 * {@code true} means close it
	 * @return the generated {@link CameraMenu} list
	 */
	public static List<CameraMenu> parseCameraMenu(InputStream inputStream, boolean needClose)
			throws IOException, XmlPullParserException, NullPointerException {
		// Fails before any parsing, logging the error and then throwing.
		if (inputStream == null) {
			AppLog.error(TAG, "inputStream is null");
			throw new NullPointerException("parameter inputStream is null");
		}
		List<CameraMenu> cameraMenuList = new ArrayList<>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(inputStream, "UTF-8");

			CameraMenu currentCameraMenu = null;

			// Replaced at each menu tag, so items read before the first menu are dropped.
			List<CameraMenuItem> currentCameraItems = new ArrayList<CameraMenuItem>();

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("menu".equalsIgnoreCase(parser.getName())) {
							// Title and id come from attributes; the selection comes from a child
							// sel element.
							currentCameraMenu = new CameraMenu();
							currentCameraMenu.setTitle(parser.getAttributeValue(null, "title"));
							currentCameraMenu.setId(parser.getAttributeValue(null, "id"));
							currentCameraItems = new ArrayList<CameraMenuItem>();
						} else if ("sel".equalsIgnoreCase(parser.getName())) {
							if (currentCameraMenu != null) {
								currentCameraMenu.setSel(parser.nextText());
							}
						} else if ("item".equalsIgnoreCase(parser.getName())) {
							if (currentCameraItems != null) {
								CameraMenuItem currentCameraItem = new CameraMenuItem();
								currentCameraItem.setId(parser.getAttributeValue(null, "id"));
								// The item's id is an attribute and its name is the element text.
								currentCameraItem.setName(parser.nextText());
								currentCameraItems.add(currentCameraItem);
							}
						}

						break;

					case XmlPullParser.END_TAG:
						// A menu is added only at its closing tag, holding the items gathered
						// since its opening tag.
						if ("menu".equalsIgnoreCase(parser.getName()) && currentCameraMenu != null
								&& currentCameraItems != null) {
							currentCameraMenu.setItems(currentCameraItems);
							cameraMenuList.add(currentCameraMenu);
						}
						break;

					default:
						break;
				}
				eventType = parser.next();
			}

			return cameraMenuList;
		} catch (XmlPullParserException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			// When needClose is false the caller keeps the stream and must close it.
			if (needClose && inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Parsing a series of bytes in xml format stored in <tt>res/xml</tt> to a list of {@link
	 * CameraMenu}.
	 *
	 * @param ctx context which contains the xml resource file
	 * @return the generated {@link CameraMenu} list
	 */
	public static List<CameraMenu> parseCameraMenuResource(Context ctx)
			throws XmlPullParserException, IOException {

		List<CameraMenu> cameraMenuList = new ArrayList<>();

		// Reads the compiled res/xml camera_menu resource, so no network or stream is involved.
		XmlResourceParser parser = ctx.getResources().getXml(R.xml.camera_menu);
		if (parser != null) {

			CameraMenu currentCameraMenu = null;

			List<CameraMenuItem> currentCameraItems = new ArrayList<CameraMenuItem>();

			// Same loop as parseCameraMenu: menu tags open a menu, sel and item fill it, and the
			// closing menu tag adds it.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("menu".equalsIgnoreCase(parser.getName())) {
							currentCameraMenu = new CameraMenu();
							currentCameraMenu.setTitle(parser.getAttributeValue(null, "title"));
							currentCameraMenu.setId(parser.getAttributeValue(null, "id"));
							currentCameraItems = new ArrayList<CameraMenuItem>();
						} else if ("sel".equalsIgnoreCase(parser.getName())) {
							if (currentCameraMenu != null) {
								currentCameraMenu.setSel(parser.nextText());
							}
						} else if ("item".equalsIgnoreCase(parser.getName())) {
							if (currentCameraItems != null) {
								CameraMenuItem currentCameraItem = new CameraMenuItem();
								currentCameraItem.setId(parser.getAttributeValue(null, "id"));
								currentCameraItem.setName(parser.nextText());
								currentCameraItems.add(currentCameraItem);
							}
						}

						break;

					case XmlPullParser.END_TAG:
						if ("menu".equalsIgnoreCase(parser.getName()) && currentCameraMenu != null
								&& currentCameraItems != null) {
							currentCameraMenu.setItems(currentCameraItems);
							cameraMenuList.add(currentCameraMenu);
						}
						break;

					default:
						break;
				}
				eventType = parser.next();
			}
		} else {
			// Thrown as NullPointerException when getXml gives no parser.
			throw new NullPointerException("can not find the xml file in 'res/xml' folder");
		}
		return cameraMenuList;
	}
}
