package tds.jni;

import tds.http.HttpServer;
import tds.statref.model.ResourceCache;
import tds.statref.model.StorageHelper;
import tds.statref.util.ClientConfig;

public class MarkupInterface
{
	
	/**
	 * Constructor is private so only this object can reference instances of this object
	 */
	private MarkupInterface() { }
	
	private static MarkupInterface instance = new MarkupInterface();
	
	/**
	 * Gets HTML and Javascript markup to render the requested document.
	 * @param fxid the entry point ID of the document to render.
	 * @param docid the document ID of the document to render.
	 * @param paragraphid the paragraph ID of the document to render.
	 * @return HTML and Javascript code.
	 */
	public static String getDocHtml(int fxid, int docid, int paragraphid) {
		boolean is_flagged = ResourceCache.isEntryFlagged(fxid);
		// Any single metric over its limit is enough. For example, screenHeight 1920 marks the
		// device as larger even with both dpi values at 160.
		boolean largerFlag = (ClientConfig.xdpi > 170 || ClientConfig.densityDpi > 170 || ClientConfig.screenHeight > 1600);
		String alldirstext = StorageHelper.getAllDirsText();
		return instance.GetDocHtml(fxid, docid, paragraphid, HttpServer.instance.getPort(), largerFlag, is_flagged, alldirstext);
	}
	
	/**
	 * Marks the MarkupInterface as fully loaded.
	 */
	public static void markLoaded() {
		// Writes to the single shared instance, so the flag is seen by every caller.
		instance.loaded = true;
	}
	
	/**
	 * @param fxid the entry point ID of the document to render.
	 * @param docid the document ID of the document to render.
	 * @param paragraphid the paragraph ID of the document to render.
	 * @param port the port the render results will be served from.
	 * @param larger set to true if device screen height/width/density is larger.
	 * @param is_flagged whether the entry is flagged.
	 * @return HTML and Javascript code.
	 */
	private native String GetDocHtml(int fxid, int docid, int paragraphid, int port, boolean larger, boolean is_flagged, String alldirstext);


	private boolean loaded = false;	// Set by markLoaded()
	
	static {
		// Runs once, when the class is first initialized, so the native GetDocHtml is bound before
		// any caller can reach getDocHtml.
		System.loadLibrary("tdsmarkup");
	}

}
