package tds.jni;

import java.util.ArrayList;
import java.util.Vector;

import tds.statref.imagecache.TocInfo;
import tds.statref.imagecache.TocLoader;
import tds.statref.imagecache.TocNode;
import tds.statref.model.BookmarkResource;
import tds.statref.model.Headers;
import tds.statref.model.ResourceCache;
import tds.statref.model.ResultPage;
import tds.statref.model.SpellingResult;
import tds.statref.model2.FxStatus;
import tds.statref.util.Base64Encoder;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public class ShadowSvrInterface {

	/**
	 * This class is a singleton, so make constructor private
	 */
	private ShadowSvrInterface() { }
	
	private static ShadowSvrInterface instance = new ShadowSvrInterface();
	
	/**
	 * Opens a resource via C code.
	 * @param path full path to the file of the resource to open.
	 * @return the resource ID returned by the native call.
	 */
	public static int openFile(String path) {
		return instance.OpenFXFileAuto(path);
		
	}

	private native int OpenFXFileAuto(String tocPath);

	/**
	 * Launches an asynchronous search for the given term in the given resource. 
	 * @param fx the resource ID to search in.
	 * @param search_term the search term to search for.
	 * @return The index of this asynchronous search operation, or -1 on failure.
	 */
	public static int search(int fx, String search_term) {
		
		try {
			// The result limit comes from the cached entry value. Opening the resource is forced.
			// Any exception, including one raised from the native call, becomes -1.
			int maxResults = ResourceCache.getEntryValue(fx);
			return instance.ExecuteSearch(new int[] { fx }, search_term, true, maxResults);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Launches an asynchronous search for the given term in the given resources.
	 * @param fxs the resource IDs to search in.
	 * @param search_term the search term to search for.
	 * @param force_open whether to open resources that were not open when search() was called.
	 * @param max_results how many results to find.
	 * @return The index of this asynchronous search operation, or -1 on failure.
	 */
	public static int executeSearch(int[] fxs, String search_term, boolean force_open, int max_results) {
		try {
			return instance.ExecuteSearch(fxs, search_term, force_open, max_results);
		} catch (Exception e) {
			return -1;
		}
	}
	
	private native int ExecuteSearch(int[] fxs, String search_term, boolean force_open, int max_results);
	
	/**
	 * Closes the given resource by calling the C native method CloseFX API.
	 * @param fx the resource to close — obtained when OpenFile was called.
	 */
	public static void closeFx(int fx) {
		instance.CloseFX(fx);
	}

	private native void CloseFX(int fx_id);

	/**
	 * Deletes the given search result. This should be called when no longer needing the given search result.
	 * @param async_search_id the asynchronous search result to delete.
	 */
	public static void deleteSearchResults(int async_search_id) {
		instance.DeleteSearchResults(async_search_id);
	}

	private native void DeleteSearchResults(int async_search_id);
	
	/**
	 * Returns the document text as a string.
	 * @param fx the FX resource in which to look for the document.
	 * @param docid the ID of the document to get.
	 * @return the text of the document.
	 */
	public static String getDocText(int fx, int docid) {
		return instance.GetDocText(fx, docid);
	}
	
	private native String GetDocText(int fx, int docid);

	/**
	 * Embeds the given bundle object in a data URL.
	 * @param fx the FX resource in which to look for bundle object.
	 * @param bundleId the ID of the bundle object.
	 * @param url the MIME type to put in the data URL.
	 * @return the data URL.
	 */
	public static String getBundleDataUrl(int fx, String bundleId, String url) {
		// url is used as the MIME type. Unlike getBundleObject, a failure here is not caught and
		// reaches the caller.
		return "data:"+url+";base64,"+Base64Encoder.encode(instance.GetBundleObject(fx, bundleId));
	}

	/**
	 * Returns the bytes of the given bundle object.
	 * @param fx_id the ID of the resource to get
	 * @param id the ID of the object to get
	 * @return the object's bytes, or an empty array on failure.
	 */
	public static byte[] getBundleObject(int fx_id, String id) {

		try {
			return instance.GetBundleObject(fx_id, id);
		} catch (Exception e) {
		}

		// Reached only when the native call throws. A null returned by the native call is passed
		// through as is.
		return new byte[0];
		
	}

	/**
	 * Returns the given bundle object as a string.
	 * @param fx_id the ID of the resource to get
	 * @param id the ID of the object to get
	 */
	public static String getBundleObjectText(int fx_id, String id) {
		return Utilities.bytesToString(instance.GetBundleObject(fx_id, id));
	}

	private native byte[] GetBundleObject(int fx_id, String id);

	/**
	 * Returns the two numbers describing the given bundle object.
	 * @param fx_id the ID of the resource
	 * @param id the ID of the object
	 * @return both values, or both -1 if the response could not be parsed.
	 */
	public static long[] getBundleObjectInfo(int fx_id, String id) {
		String info = instance.GetBundleObjectInformation(fx_id, id);
		// A limit of -1 keeps trailing empty fields, so "12|" yields two parts with an empty
		// second one. That part then parses to -1.
		String[] parts = info.split("\\|", -1);
		long[] values = { -1L, -1L };
		if (parts.length == 2) {
			values[0] = Utilities.parseLongOrDefault(parts[0], -1L);
			values[1] = Utilities.parseLongOrDefault(parts[1], -1L);
		}
		// If either value is missing or invalid, both are reset to -1, so callers only need to
		// check one of them.
		if (values[0] == -1L || values[1] == -1L) {
			values[1] = -1L;
			values[0] = -1L;
		}
		return values;
	}

	private native String GetBundleObjectInformation(int fx_id, String id);

	/**
	 * Returns up to ten search results for the given search ID.
	 * @param async_search_id the ID of the relevant search
	 * @return search results (one result per line) or a status marker if there are none.
	 */
	public static ResultPage getSearchResults(int async_search_id) {
		// Negative IDs are rejected before any native call is made.
		if (async_search_id < 0)
			return new ResultPage("##PARAMETER_ERROR");
		
		int numSearchResults = instance.GetResultCount(async_search_id);

		if (numSearchResults <= 0) {
			return new ResultPage("##NO_SEARCH_RESULTS");
		}

		// At most the first ten results are fetched, whatever the native count reports.
		if (numSearchResults >= 10)
			numSearchResults = 10;

		String[] results = new String[numSearchResults];
		
		for (int i = 0; i < numSearchResults; i++) {
			// Carriage return joins the lines below, so any inside a result becomes a space.
			results[i] = instance.GetSearchResults(async_search_id, i).replaceAll("\r", " ");
		}
		
		String res = StringUtils.join("\r", results);
		
		if (StringUtils.isEmpty(res)) {
			return new ResultPage("##NO_SEARCH_RESULTS");
		}
		
		return new ResultPage(res);
	}
	
	/**
	 * Returns the search results for the given search ID. Only a certain number of results
	 * will be returned — depending on the page number, this number will vary.
	 * @param search_id the search object to get results for.
	 * @param start the base 0 index of the first result to return.
	 * @param number the number of results to return starting with start.
	 * @param fx_ids the resources used for spelling suggestions when there are no results.
	 * @param query the query used for spelling suggestions when there are no results.
	 * @return search results (one result per line) or a status marker if there are none.
	 */
	public static ResultPage getResults(int search_id, int start, int number, int[] fx_ids, String query) {
		
		int end = start + number;

		int numSearchResults = instance.GetResultCount(search_id);
		
		if (numSearchResults <= 0) {

			// Spelling is only tried when there is a query and at least one resource. Any
			// non-empty answer other than the no-suggestions marker is reported as a misspelling
			// instead of an empty result.
			if (!StringUtils.isEmpty(query) && fx_ids.length > 0) {
				String spelling = instance.GetSpellingSuggestions(fx_ids, query);
				if (!StringUtils.isEmpty(spelling) && !spelling.equals("##NO_SUGGESTIONS"))
					return new ResultPage("##HAS_MISSPELLINGS");
			}
			return new ResultPage("##NO_SEARCH_RESULTS");
		}

		// Clips the page to the results that exist. With start 20, number 10 and 25 results, end
		// becomes 25 and number becomes 5. With start 30, number becomes -5 and the guard below
		// reports a parameter error.
		if (numSearchResults < end) {
			end = numSearchResults;
			number = end - start;
		}
		
		if (number < 0)  
			return new ResultPage("##PARAMETER_ERROR");
	    
		String[] sresults = new String[number];
		
		// i walks the global result indexes while j fills the page array from 0.
		for (int i = start, j = 0; i < end; ++i, ++j) {
			// Carriage return is the separator used by the join below, so it is replaced inside
			// each result to keep one result per line.
			sresults[j] = instance.GetSearchResults(search_id, i).replaceAll("\r", " ");
		}
		
	    String res = StringUtils.join("\r", sresults);
	    
		if (StringUtils.isEmpty(res)) {
			return new ResultPage("##NO_SEARCH_RESULTS");
		}
		ResultPage page = new ResultPage(res); 
		// Carries the full count, not the page size, so callers can page through the rest.
		page.state = numSearchResults;
	    return page;		
	}

	private native int GetResultCount(int search_id);
	
	private native String GetSearchResults(int search_id, int index);
	
	private native String GetSpellingSuggestions(int[] fx_ids, String query);
	
	/**
	 * Returns spelling suggestions for the given query.
	 * @param fx_ids the resources to use -- if there are more than five, only the first five will be used.
	 * @param query the query to get suggestions for.
	 * @return the suggestions, or "##NO_SUGGESTIONS" if there are none.
	 */
	public static SpellingResult getSpellingSuggestions(int[] fx_ids, String query) {
		
		// Only the first five resources are passed on. A new array is built, so the caller's array
		// is left unchanged.
		if (fx_ids.length > 5) {
			int[] temp = new int[5];
			for (int i = 0; i < 5; i++) {
				temp[i] = fx_ids[i];
			}
			fx_ids = temp;
		}
		String s = instance.GetSpellingSuggestions(fx_ids, query);

		// An empty or null native answer is turned into the same marker the native side uses for
		// no suggestions.
		if (StringUtils.isEmpty(s))
			s = "##NO_SUGGESTIONS";
		
		return new SpellingResult(s, query);
	}

	/**
	 * Returns a list of all certificate titles.
	 */
	public static TocInfo getCertificateTitles() {
		
		return TocInfo.parseStatus(instance.GetCertificateTitleList());
	}
	
	private native String GetCertificateTitleList();
	
	/**
	 * Returns the information needed to create complete tables of contents for the given resources.
	 * @param fx_ids the fx resource IDs for which to retrieve data.
	 * @return the table of contents data.
	 */
	public static TocInfo getTocFullXml(Vector<Integer> fx_ids) {
		int[] array = new int[fx_ids.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = fx_ids.get(i);
		return new TocInfo(instance.GetTOCFullXML(array));
	}

	private native String GetTOCFullXML(int[] fx_id);

	/**
	 * Returns the full TOC and path information for the given resource.
	 * @param fx_id the ID of the resource to get TOC information for.
	 * @param doc_id the ID of the document for which to get TOC information.
	 * @return the full TOC and path information.
	 */
	public static TocLoader getFullToc(int fx_id, int doc_id) {
		String chunk = instance.GetFullTocPath(fx_id, doc_id);
		return new TocLoader(chunk);
	}

	private native String GetFullTocPath(int fx_id, int doc_id);

	/**
	 * Returns the local TOC for the given resource and document.
	 * @param fx_id the ID of the resource.
	 * @param doc_id the ID of the document.
	 */
	public static TocLoader getLocalToc(int fx_id, int doc_id) {
		return new TocLoader(instance.GetLocalToc(fx_id, doc_id));
	}

	private native String GetLocalToc(int fx_id, int doc_id);

	/**
	 * Returns a part of the TOC in a condensed XML format for the given resource between the specified nodes.
	 * @param fx_id the ID of the resource to get a TOC chunk for.
	 * @param start_document_id the first node to include in the chunk.
	 * @param end_document_id the last node to include in the chunk.
	 * @param top_level the level to treat as the top level of the chunk.
	 * @param page the offset of the chunk's node.
	 * @return the chunk.
	 */
    public static TocLoader getTocXmlChunk(int fx_id, int start_document_id,
                                           int end_document_id, int top_level, int page) {
        String chunk = instance.GetTOCXmlChunk(fx_id, start_document_id, end_document_id, top_level, page);

      return new TocLoader(chunk);
    }

	private native String GetTOCXmlChunk(int fx_id, int start_document_id, int end_document_id, int top_level, int page);

    /**
     * Returns the TOC chunk of the entry before the given one, or null if none can be found.
     */
    public static TocLoader getPreviousTocEntry(int fx_id, int start_document_id, int end_document_id, int top_level) {
        String chunk = instance.GetFullTocPath(fx_id, start_document_id);

        TocLoader tocLoader = new TocLoader(chunk);
        int prevTocIndex=0;
        // First look for an exact match, then for the same level, then for the same start document
        for (int i = 0; i < tocLoader.entries.size(); i++) {
            TocNode tn1= tocLoader.entries.get(i);
            prevTocIndex = i-1;
            if(tn1.startDoc==start_document_id && tn1.endDoc == end_document_id && tn1.level==top_level) {
                if (prevTocIndex < 0) {
                    prevTocIndex = 0;
                }

                TocNode tn= tocLoader.entries.get(prevTocIndex);
                return getTocXmlChunk(fx_id, tn.startDoc, tn.endDoc, tn.level,tn.offset);
            }
        }
        for (int i = 0; i < tocLoader.entries.size(); i++){
            TocNode tn1 = tocLoader.entries.get(i);

            // The first entry at the requested level counts as a hit, whatever its document range.
            if (tn1.level==top_level){
                prevTocIndex = i-1;
                if (prevTocIndex < 0){
                    prevTocIndex = 0;
                }
                TocNode tn= tocLoader.entries.get(prevTocIndex);
                return getTocXmlChunk(fx_id, tn.startDoc, tn.endDoc, tn.level, tn.offset);
            }
        }
        for (int i = 0; i < tocLoader.entries.size(); i++) {
            if (tocLoader.entries.get(i).startDoc == start_document_id) {
                prevTocIndex = i-1;
                if(prevTocIndex < 0) {
                    prevTocIndex = 0;
                }
                TocNode tn= tocLoader.entries.get(prevTocIndex);
                return getTocXmlChunk(fx_id, tn.startDoc, tn.endDoc, tn.level,tn.offset);
            }
        }
        return null;
    }

	/**
	 * Sets the executable path in the C code.
	 */
	public static void setExePath(String exePath, String dataPath, String sdcardPath) {
		instance.SetExePath(exePath, dataPath, sdcardPath);
	}

	private native void SetExePath(String exePath, String dataPath, String sdcardPath);

	public static void logHeaders(Headers headers) {
		ArrayList<String> names = headers.getHeaderNames();

		// Holding the singleton's lock means headers from two concurrent calls reach the native
		// logger one batch at a time, not interleaved. Empty values are skipped.
		synchronized (instance) {
			for (int i = 0; i < names.size(); ++i) {
				String name = names.get(i);
				String value = headers.getHeader(name);
				if (StringUtils.isEmpty(value))
					continue;
				instance.LogHeaderForDebugging(name, value);
			}
		}
	}

	private native void LogHeaderForDebugging(String name, String value);
	
	/**
	 * Gets the number of results in a given search
	 * @param async_search_id the async search ID for this search.
	 * @return the number of results of the search, or 0 on failure.
	 */
	public static int getResultCount(int async_search_id) {
		try {
			return instance.GetResultCount(async_search_id);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Maps the native status of the given resource to an FxStatus value.
	 * @param fx the resource to check.
	 */
	public static int getFxStatus(int fx) {
		int status = instance.GetFxStatus(fx);
		// Native codes -1 and anything outside 0 to 5 both map to STATUS_INVALID.
		if (status == -1) {
			return FxStatus.STATUS_INVALID;
		}
		if (status == 0) {
			return FxStatus.STATUS_CODE_0;
		}
		if (status == 1) {
			return FxStatus.STATUS_CODE_1;
		}
		if (status == 2) {
			return FxStatus.STATUS_CODE_2;
		}
		if (status == 3) {
			return FxStatus.STATUS_CODE_3;
		}
		if (status == 4) {
			return FxStatus.STATUS_CODE_4;
		}
		if (status == 5) {
			return FxStatus.STATUS_CODE_5;
		}
		return FxStatus.STATUS_INVALID;
	}

	private native int GetFxStatus(int fx_id);
	
	/**
	 * Generates a Temporary Device ID.
	 * @return the generated ID.
	 */
	public static String generateDeviceId() {
		// Calls through this method run one at a time on the singleton's lock.
		synchronized(instance) {
			return instance.GenerateTemporaryDeviceId();
		}
	}

	private native String GenerateTemporaryDeviceId();
	
	/**
	 * Signs the given string using the native SignString function.
	 * @param response the string that will be signed.
	 * @return the signed string.
	 */
	public static String signString(String response) {
		return instance.SignString(response);
	}

	private native String SignString(String response);

	/**
	 * Returns the highlight location for a bookmark anchor.
	 * @param fx the FX resource the text to check is on.
	 * @param docText text from the start of the document to the starting point of the anchor.
	 * @param anchorText the anchor text (the parts that were highlighted).
	 * @return data about the bookmark required to locate it.
	 */
	public static BookmarkResource getNoteSettings(int fx, String docText,String anchorText) {
		String csv = instance.ResolveNote(fx, docText, anchorText);

		boolean found = !StringUtils.isEmpty(csv);
		int docid = fx;
		int paraid = 1;
		int resid = 7;

		boolean isFigure = false;

		if (found) {
			// Fields are used only when exactly four pipe-separated parts come back. Otherwise the
			// defaults above are kept, including docid falling back to the resource ID. Each
			// unparsable field falls back to its own default.
			String[] parts = csv.split("\\|", -1);
			if (parts.length == 4) {
				docid = Utilities.parseIntOrDefault(parts[0], fx);
				paraid = Utilities.parseIntOrDefault(parts[1], 1);
				resid = Utilities.parseIntOrDefault(parts[2], 7);
				isFigure = Utilities.isTrue(parts[3]);
			}
		}

		return new BookmarkResource(docid, paraid, resid, isFigure);
	}

	private native String ResolveNote(int fx_id, String start_text,
			String note_text);

    private native String GetBookmarkTocPath(int fx_id, int docid);

    /**
     * Gets the TOC node path for a bookmark page
     *
     * @param fx the FX resource in which to look for the document.
     * @param docid the ID of the document for which to get the TOC Path
     * @return string containing path data
     */
    public static String getBookmarkPath(int fx, int docid) {
        return instance.GetBookmarkTocPath(fx, docid);
    }

	/**
	 * Gets the TOC node path for a document.
	 * @param fx the FX resource in which to look for the document.
	 * @param docid the ID of the document for which to get the TOC Path
	 * @return string containing path data
	 */
	public static String getTocPathHtml(int fx, int docid) {
		try {
			String csv = instance.GetFullTocPath(fx, docid);
			TocLoader toc = new TocLoader(csv);

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("<div class=\"tocPath\">");
			
			int numItems = 0;
			for (int i = 0; i < toc.entries.size(); i++) {
				TocNode node = toc.entries.get(i);
				
				// Walking stops at the requested document's node once its offset reaches 7. Only
				// the entries before it form the path.
				if (node.startDoc == docid && node.offset >= 7) {
					break;
				}
				
				// Item divs are left open so that each level nests inside the one before it. They
				// are closed together after the loop.
				stringBuilder.append("<div class=\"tocPathItem\">");
				stringBuilder.append(node.title);
				numItems++;
			}
			
			// With no items, an empty string is returned instead of an empty wrapper div.
			if (numItems == 0) {
			    return "";
            }

            for (int i = 0; i < numItems; ++i)
				stringBuilder.append("</div>");

			stringBuilder.append("</div>");
			return stringBuilder.toString();
		}
		catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Returns the TOC path of a document in plain text, one indented line per level.
	 * @param fx_id the resource ID for the table of contents
	 * @param doc_id the document ID
	 * @return the plain text or the empty string if the path cannot be found
	 */
	public static String getTocText(int fx_id, int doc_id) {
		String csv;
		TocLoader toc;
		
		try {
			csv = instance.GetFullTocPath(fx_id, doc_id);
			toc = new TocLoader(csv);
			
			StringBuilder stringBuilder = new StringBuilder();
			int numItems = 0;
			for (int i = 0; i < toc.entries.size(); ) {
				TocNode node = toc.entries.get(i);
				
		        // Each entry is indented by its position in the path. Three entries A, B, C give
		        // "A", newline, tab "B", newline, two tabs "C", with no trailing newline.
		        for (int j = 0; j < numItems; ++j) {
		            stringBuilder.append('\t');
		        }
				
				stringBuilder.append(node.title);
				
		        if (++i < toc.entries.size()) {
		            stringBuilder.append('\n');
		        }
				
		        numItems++;
			}
			
			if (numItems == 0) {
			    return "";
            }
			
			return stringBuilder.toString();
		}
		catch (Exception ex) {
			return "";
		}
	}

	public static void loadStemList(String stemListFilePath) {
		instance.LoadStemList(stemListFilePath);
	}
	
	private native void LoadStemList(String stemListFilePath);
}
