/*
 * Serves app requests by switching on the request's method type and answering from local title
 * data through the native search, markup and bundle interfaces. One instance keeps the state of
 * the current search (handle, query, searched titles, stemming, filter, counts) plus separate
 * handles for dictionary and med-calc searches. Later calls such as result paging, spelling
 * suggestions, removeTitle and saveState work on what the last Search set up. The title id list
 * that Search filters against is filled by a TitleList request, and Search issues one itself when
 * that list is empty. Unsupported methods, a TOC request with too few arguments and any exception
 * caught in handleRequest end in a NoOpResponse.
 */
package tds.statref.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import tds.jni.MarkupInterface;
import tds.jni.ShadowSvrInterface;
import tds.statref.STATRefApplication;
import tds.statref.api.Request;
import tds.statref.imagecache.TitleEntry;
import tds.statref.imagecache.TocInfo;
import tds.statref.imagecache.TocLoader;
import tds.statref.imagecache.TocNode;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.ResultCode;
import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

/**
 * Fields are read and written without synchronization; only the two title-list cases hold
 * ResourceCache's lock, and only for their own block.
 */
public final class RequestHandler
{
	/**
	 * Ids of every title in the last error-free TitleList response, in list order; empty until
	 * then, which makes Search request the title list first.
	 */
	private int[] resultIds = new int[0];
	/**
	 * Handle of the main search results; -1 means none, and a non-negative handle is deleted
	 * before it is replaced.
	 */
	private int searchHandle = -1;
	/**
	 * Handle of the last dictionary search, kept so DictionaryResult can read the same result list
	 * by index.
	 */
	private int dictHandle = -1;
	/**
	 * Hit count of the main search: -1 after reset or before any search, 0 when the search failed
	 * or found nothing.
	 */
	private int resultCount = -1;
	/**
	 * The query, stemming flag, filter type and searched title ids are kept so removeTitle can
	 * re-run the same search over fewer titles and saveState can record it.
	 */
	private String query = "";
	private boolean stem = false;
	private int filterType = 0;
	private int[] titleIds = new int[0];
	/**
	 * Number of requested titles that were skipped because they were not open.
	 */
	private int inactiveUnsearched = 0;
	/**
	 * Handle of the med-calc search run alongside every Search; -1 when none.
	 */
	private int medCalcHandle = -1;
	
	private static void appendTitleHeader(StringBuilder builder, int fxid)
	{
		try
		{
			float fontSize = AppSettings.getDocFontSize();
			builder.append("<div style=\"text-align: center;\"><img src=\"");
			builder.append(ShadowSvrInterface.getBundleDataUrl(fxid, "dictionarylogo", "image/jpeg"));
			builder.append("\" /></div>"
					+ "<div style=\"font-size: ");
			// With a font setting of 2.0 this writes 14.0, giving a size of 14.0pt.
			builder.append(7.0f * fontSize);
			builder.append("pt; font-weight: bold;\">");
			builder.append(ShadowSvrInterface.getBundleObjectText(fxid, "title"));
			builder.append("</div>" +
					"<div style=\"font-size: ");
			builder.append(7.0f * fontSize);
			builder.append("pt; font-style: italic;\">");
			builder.append(getCopyright(fxid));
			builder.append("</div>");
		}
		catch (Exception ex)
		{
			//eat it
		}
	}
	
	/**
	 * Eagerly load all titles in the specified list
	 * 
	 * @param titleIds  IDs of the FX titles in question
	 */
	private static void prepareTitles(Vector<Integer> titleIds)
	{
		for (int i = 0; i < titleIds.size(); i++)
		{
			int titleId = titleIds.get(i);
			// The open result is ignored; a title that fails to open is left as it is.
			TitleSession.ensureTitleIsOpen(titleId, false, null);
		}
	}
	
	/**
	 * Handle the specified request
	 * 
	 * @param request request to handle
	 * @return the requested object response
	 */
	public final Resource handleRequest(Request request)
	{
		ApiMethod requestType = request.type;
		String[] args = request.params;
		
		// Each handled case returns its own response; cases that break and any exception thrown
		// inside reach the NoOpResponse at the end.
		try
		{
			switch (requestType)
			{
				case DictionaryQuery:
				{
					String term = args[0];
					
					// ResourceCache.getCount() is used here as the dictionary title's id; -1 means
					// the subscription has none.
					int dictionaryId = ResourceCache.getCount();
					if (dictionaryId == -1)
						return new TextResponse("Your subscription does not appear to have a dictionary defined.  Please contact technical support.");
					FileSpec fs = FxDownloader.getStatus(dictionaryId);
					// Both flags of the dictionary's FileSpec must be set before it is searched;
					// otherwise the user is told it is not ready.
					if (fs.temporary && fs.createIfMissing)
					{
						if (!TitleSession.checkTitleOpen(dictionaryId))
						{
							String name = ResourceCache.getStringOrUnknown(dictionaryId);
							String out = "Your dictionary failed to open. It may be corrupt, or you may need to restart this device. Your dictionary's name is \"" + name + "\"";
							return new TextResponse(out);
						}
						// The previous dictionary result set is deleted before a new handle
						// replaces it.
						if (this.dictHandle >= 0)
							ShadowSvrInterface.deleteSearchResults(this.dictHandle);
						this.dictHandle = ShadowSvrInterface.search(dictionaryId, term);
						ResultPage results = ShadowSvrInterface.getSearchResults(this.dictHandle);
						
						// if there is exactly 1 result, immediately show it
						switch (results.results.size())
						{
						case 1:
							ResultItem ri = results.results.get(0);
							StringBuilder sb = new StringBuilder();
							// The document HTML comes first and the title header is appended after
							// it.
							sb.append(MarkupInterface.getDocHtml(ri.fxId, ri.docId, -1));
							appendTitleHeader(sb, ri.fxId);
							return new TextResponse(sb.toString());
							
						case 0:
							// No match returns the bare text "0" rather than a message.
							return new TextResponse("0");
							
						// Reached for two or more results; entries with an empty section get no
						// link.
						default:
							sb = new StringBuilder();
							sb.append("<b>Multiple possible matches found</b>:<br /><br/>");
							for (int i = 0; i < results.results.size(); i++)
							{
								ResultItem item = results.results.get(i);
								String display = item.section;
								if (!StringUtils.isEmpty(display))
								{
									// The link carries the index into results.results, not a running
									// count, so entries skipped for an empty term don't shift
									// later links. DictionaryResult reads the same index back.
									sb.append("&bull; <a href=\"invoke://dictResult?").append(i).append("\">").append(display).append("</a><br />\r");
								}
							}
							return new TextResponse(sb.toString());
						}
					}
					else
					{
						String name = ResourceCache.getStringOrUnknown(dictionaryId);
						String out = "Your dictionary is not ready to be used.  Please make sure you have fully downloaded \"" + name + "\"";
						return new TextResponse(out);
					}
				}
				case DictionaryResult:
				{
					// An unparseable index becomes -1 and is rejected below. Example: with three
					// results, index 3 is refused and the message names 2 as the highest index.
					int wordIndex = Utilities.parseIntOrDefault(args[0], -1);
					
					// Reads the result list left by the last DictionaryQuery through dictHandle.
					ResultPage results = ShadowSvrInterface.getSearchResults(this.dictHandle);
					if (results.results.size() == 0)
					{
						String out = "Unable to load this dictionary term. Please repeat your dictionary search.";
						return new TextResponse(out);
					}
					else if (wordIndex < 0)
					{
						String out = "Unable to load this dictionary term because the requested item (" +
							args[0] + ") is invalid.";
						return new TextResponse(out);
					}
					else if (wordIndex >= results.results.size())
					{
						String out = "Unable to load this dictionary term because the requested item (" +
							wordIndex + ") is greater than the highest available index (" +
							(results.results.size() - 1) + ")";
						return new TextResponse(out);
					}
					else
					{
						ResultItem ri = results.results.get(wordIndex);
						StringBuilder sb = new StringBuilder();
						sb.append(MarkupInterface.getDocHtml(ri.fxId, ri.docId, -1));
						appendTitleHeader(sb, ri.fxId);
						return new TextResponse(sb.toString());
					}
				}
				case DocByIds:
				{
					// Bad ids only build an error message; the request still goes on to the open
					// check, which decides whether a document is returned.
					int fxId = Utilities.parseIntOrDefault(args[0], -1);
					if (fxId < 0)
						logError(requestType, "Invalid argument fxid=" + args[0] + ". Must be a positive integer.");
					int docId = Utilities.parseIntOrDefault(args[1], -1);
					if (docId <= 0)
						logError(requestType, "Invalid argument docid=" + args[1] + ". Must be a positive nonzero integer.");
					
					if (!TitleSession.checkTitleOpen(fxId))
					{
						return inaccessibleTitleError();
					}
					
					Utilities.collectGarbage();
					// The current main search handle, -1 when there is none, is passed along with
					// the ids.
					String data = MarkupInterface.getDocHtml(fxId, docId, this.searchHandle);
					return new TextResponse(data);
				}
				case TitleImage:
					// fall through
				case BundleItem:
				{
					// Both cases read the title id from the first argument, -1 if it does not
					// parse.
					int titleId = Utilities.parseIntOrDefault(args[0], -1);
					byte[] buf;
					if (requestType == ApiMethod.TitleImage)
					{
						// The cover is fetched only if the title can be opened; otherwise an empty
						// byte array is parsed, with an empty header map.
						if (TitleSession.ensureTitleIsOpen(titleId, false, null))
							buf = ShadowSvrInterface.getBundleObject(titleId, "coverpicture");
						else
							buf = new byte[0];
						TitleImage ti = new TitleImage();
						TreeMap<String, List<String>> headers = new TreeMap<String, List<String>>();
						ti.parseResponse(buf, args, new Headers(headers));
						return ti;
					}
					else
					{
						// BundleItem does not open the title; a negative id yields empty bytes,
						// and the second argument names the bundle object.
						if (titleId < 0)
							buf = new byte[0];
						else
							buf = ShadowSvrInterface.getBundleObject(titleId, args[1]);
						return new RawResponse(buf, args);
					}
				}
				case MedCalcSearch:
				case Search:
				{
					// if we haven't loaded the titles, do so now.
					if (resultIds.length == 0)
						handleRequest(new Request(ApiMethod.TitleList, new String[0]));
					
					// Collects ids of titles that could not be opened; each filterTitleIds call
					// clears and refills it, so the med-calc pass does not carry into the main
					// search's inactive count.
					ArrayList<Integer> inactiveTitles = new ArrayList<Integer>();
					
					// Passing the MedCalc title's id as the title list limits this search to that
					// title, and only if it is open.
					int[] cachedTitles = filterTitleIds(String.valueOf(LinkResolver.medCalcTitleId), inactiveTitles);
					
					// clear previous medcalc handle (if any) and start the new search
					if (medCalcHandle >= 0)
						ShadowSvrInterface.deleteSearchResults(medCalcHandle);
					// The med-calc search always stems and uses filter type 0. A negative handle
					// counts as zero results.
					medCalcHandle = ShadowSvrInterface.executeSearch(cachedTitles, args[0], true, 0);
					int medCalcResultCount = (medCalcHandle >= 0) ? ShadowSvrInterface.getResultCount(medCalcHandle) : 0;
					
					if (requestType == ApiMethod.MedCalcSearch)
					{
						return new SearchResponse(medCalcHandle, medCalcResultCount, args[0], String.valueOf(LinkResolver.medCalcTitleId), false, args, 0);
					}
					
					// filter the title IDs to include or exclude based on user choice
					String searchTitleList = args[1];
					// args[1] is a comma-separated id list; an empty list means every open title
					// except the dictionary and the med-calc title.
					int[] searchTitles = filterTitleIds(searchTitleList, inactiveTitles);
					
					if (this.searchHandle >= 0)
						ShadowSvrInterface.deleteSearchResults(this.searchHandle);
						
					query = args[0];
					titleIds = searchTitles;
					inactiveUnsearched = inactiveTitles.size();
					// Stemming is on when there is no fourth argument or Utilities.isTrueOrEmpty
					// accepts it; the filter type is 0 without a fifth argument, otherwise the
					// parsed value with 0 as default.
					stem = (args.length <= 3) || Utilities.isTrueOrEmpty(args[3]);
					filterType = (args.length <= 4) ? 0 : Utilities.parseIntOrDefault(args[4], 0);
					searchHandle = ShadowSvrInterface.executeSearch(titleIds, args[0], stem, filterType);

					if (this.searchHandle < 0)
					{
						resultCount = 0;
					}
					else
					{
						resultCount = ShadowSvrInterface.getResultCount(this.searchHandle);
					}

					boolean spelling = false;
					// Spelling suggestions are fetched only when nothing was found; the flag
					// reports whether any exist.
					if (this.resultCount == 0)
					{
						SpellingResult suggestions = ShadowSvrInterface.getSpellingSuggestions(titleIds, args[0]);
						spelling = suggestions.suggestions.size() > 0;
					}

					// The response carries the main handle and count; the med-calc count is
					// attached later to each result page.
					return new SearchResponse(this.searchHandle, resultCount, args[0], args[1], spelling, args, inactiveUnsearched);
				}
				case MedCalcSearchResult:
				case SearchResult:
				{
					// Paging defaults to start 0 and 10 results when the arguments do not parse.
					int start = Utilities.parseIntOrDefault(args[0], 0);
					int count = Utilities.parseIntOrDefault(args[1], 10);

					ResultPage results;
					if (requestType == ApiMethod.MedCalcSearchResult)
					{
						// The med-calc page gets no title filter or query, and fixed gradient
						// colours.
						results = ShadowSvrInterface.getResults(medCalcHandle, start, count, new int[0], null);
						results.startColor = "#CAF6E6";
						results.endColor = "#D0E4DA";
					}
					else
					{
						results = ShadowSvrInterface.getResults(this.searchHandle, start, count, titleIds, query);
						// On the main results page, additionalResults carries the med-calc hit count,
						// not the main search count.
						results.additionalResults = (medCalcHandle < 0) ? 0 : ShadowSvrInterface.getResultCount(medCalcHandle);
						results.inactiveTitles = inactiveUnsearched;
					}

					// The request arguments travel back with the page.
					results.fields = args;
					
					// make sure all cached titles are open and ready to use
					ArrayList<Integer> cacheTitles = new ArrayList<Integer>();
					// Every title appearing in the page is opened; repeated titles are checked
					// again and the open results are ignored.
					for (int i = 0; i < results.results.size(); i++)
					{
						cacheTitles.add(results.results.get(i).fxId);
					}
					for (int fxIdToOpen : cacheTitles)
					{
						TitleSession.checkTitleOpen(fxIdToOpen);
					}
					return results;
				}
				case SpellingSuggestions:
					// Uses the query and title ids of the last Search, not request arguments.
					return ShadowSvrInterface.getSpellingSuggestions(titleIds, query);
				case SearchTitleList:
					synchronized (ResourceCache.getLock())
					{
						TocInfo titlesJust = ShadowSvrInterface.getCertificateTitles();
						// Only an error-free list is pruned of dictionary, locked and unopenable
						// titles.
						if (StringUtils.isEmpty(titlesJust.errorMessage))
							removeInaccessible(titlesJust);
						return titlesJust;
					}
				case TitleDetails:
				{
					int fxidDetails = Utilities.parseIntOrDefault(args[0], -1);
					if (!TitleSession.checkTitleOpen(fxidDetails))
					{
						return inaccessibleTitleError();
					}
					return TitleInfo.load(fxidDetails);
				}
				case TitleList:
					synchronized (ResourceCache.getLock())
					{
						// Reloads the cache, opens every listed title, then records their ids in
						// resultIds; a list with an error message is returned without either step,
						// leaving resultIds unchanged.
						ResourceCache.loadCache();
						TocInfo titles = ResourceCache.getCache();
						if (StringUtils.isEmpty(titles.errorMessage))
						{
							Vector<Integer> fxidsToLoadBeforeOpening = new Vector<Integer>();
							for (int i = 0; i < titles.entries.size(); i++)
								fxidsToLoadBeforeOpening.add(titles.entries.get(i).titleId);
							
							prepareTitles(fxidsToLoadBeforeOpening);
							copyResultIds(titles);
						}
						return titles;
					}
				case TocPage:
					// fall through
				case TocPageParent:
				{
					// At least fxid and docid are needed; fewer arguments only build a message and
					// end in a NoOpResponse.
					if (args.length >= 2)
					{
						int fxId = Utilities.parseIntOrDefault(args[0], -1);
						if (fxId < 0)
							logError(requestType, "Invalid argument fxid=" + args[0] + ". Must be a positive integer.");
						int docId = Utilities.parseIntOrDefault(args[1], -1);
						if (docId <= 0)
							logError(requestType, "Invalid argument docid=" + args[1] + ". Must be a positive nonzero integer.");
						
						if (!TitleSession.checkTitleOpen(fxId))
						{
							return inaccessibleTitleError();
						}
						
						// Exactly three arguments with a true third one ask for the local TOC
						// instead of a chunk.
						if (args.length == 3 && Utilities.isTrue(args[2]))
						{
							return ShadowSvrInterface.getLocalToc(fxId, docId);
						}
						
						// default parameters if not specified
						int offset = 0;
						int startDoc = 1;
						int nodeLevel;
						
						// With five or more arguments the caller supplies offset, node level and
						// start doc; unparseable values become -1.
						if (args.length >= 5)
						{
							offset = Utilities.parseIntOrDefault(args[2], -1);
							nodeLevel = Utilities.parseIntOrDefault(args[3], -1);
							startDoc = Utilities.parseIntOrDefault(args[4], -1);
							
							if (offset < 0)
								logError(requestType, "Invalid argument offset=" + args[2] + ". Must be a positive integer.");
							
							// without node level and start doc, look the node up in the title's toc
							if (nodeLevel < 0 && startDoc <= 0)
							{
								TocLoader tocLoader = ShadowSvrInterface.getFullToc(fxId, docId);
								boolean resolvedTocEntry = false;
								
								if (docId == 1 && tocLoader.entries.size() == 1)
								{
									// search toc node info in root node
									TocNode root = tocLoader.entries.get(0);
									// The root's end doc becomes the start doc for fetching its
									// first-level children; each match below likewise copies the
									// node's offset and level and uses its end doc as start doc.
									offset = root.offset; nodeLevel = root.level; startDoc = root.endDoc;
									// search for requested doc in root node's 1st-level children
									TocLoader localTocLoader = ShadowSvrInterface.getTocXmlChunk(fxId, docId, startDoc, nodeLevel, offset);
									for (int i = 0; i < localTocLoader.entries.size(); ++i)
									{
										TocNode item = localTocLoader.entries.get(i);
										// search for requested doc
										if (item.isFamily && item.startDoc == docId && item.endDoc == docId)
										{
											offset = item.offset; nodeLevel = item.level; startDoc = item.endDoc;
											// found requested doc, stop searching
											resolvedTocEntry = true;
											break;
										}
									}
								}
								
								// search for toc node info
								if (!resolvedTocEntry)
								{
									// Second pass: the first node in the full TOC that is a family
									// spanning exactly docId.
									for (int i = 0; i < tocLoader.entries.size(); ++i)
									{
										TocNode item = tocLoader.entries.get(i);
										// search for requested doc
										if (item.isFamily && item.startDoc == docId && item.endDoc == docId)
										{
											offset = item.offset; nodeLevel = item.level; startDoc = item.endDoc;
											// found requested doc, stop searching
											resolvedTocEntry = true;
											break;
										}
									}
								}
								
								if (!resolvedTocEntry)
								{
									// Third pass runs backwards, so the last family node that
									// starts at docId wins even if it spans more documents.
									// Example: nodes [5..9] and later [5..6] with no [5..5];
									// [5..6] is taken.
									for (int i = tocLoader.entries.size() - 1; i >= 0; --i)
									{
										TocNode item = tocLoader.entries.get(i);
										// search for requested doc
										if (item.isFamily && item.startDoc == docId)
										{
											offset = item.offset; nodeLevel = item.level; startDoc = item.endDoc;
											// found requested doc, stop searching
											resolvedTocEntry = true;
											break;
										}
									}
								}
								
								// nothing matched: fall back to the first node
								if (!resolvedTocEntry && tocLoader.entries.size() > 0)
								{
									// The fallback also changes docId to the first node's start
									// doc; if that node is not a family, the values parsed from
									// the arguments stay.
									TocNode item = tocLoader.entries.get(0);
									// try first doc
									if (item.isFamily)
									{
										docId = item.startDoc;
										offset = item.offset; nodeLevel = item.level; startDoc = item.endDoc;
									}
								}
							}
						}
						else
						{
							Vector<Integer> ids = new Vector<Integer>();
							ids.add(fxId);
							// With two to four arguments (other than the local TOC case), the
							// title's stored TOC position is read: its entry's page count, version
							// number and flags serve as start doc, offset and node level.
							TocInfo tocInfo = ShadowSvrInterface.getTocFullXml(ids);
							
							// take the toc position stored with the title
							if (tocInfo.entries != null && tocInfo.entries.size() == 1)
							{
								TitleEntry toc = tocInfo.entries.get(0);
								startDoc = toc.pageCount;
								offset = toc.versionNumber;
								nodeLevel = toc.flags;
							}
							else
							{
								// Without exactly one entry the level is 1, with offset 0 and
								// start doc 1 from the defaults above.
								nodeLevel = 1;
							}
						}
						
						// The parent request uses the same position but no offset.
						if (requestType == ApiMethod.TocPageParent)
							return ShadowSvrInterface.getPreviousTocEntry(fxId, docId, startDoc, nodeLevel);
						return ShadowSvrInterface.getTocXmlChunk(fxId, docId, startDoc, nodeLevel, offset);
					}
					else
					{
						logError(requestType, "Only " + args.length + " arguments were passed. 2 or more are required");
						break;
					}
				}
				case RawDocument:
				{
					int rawFxid = Utilities.parseIntOrDefault(args[0], -1);
					int rawDocid = Utilities.parseIntOrDefault(args[1], -1);
					// A negative or unparseable id returns empty text; docid 0 is still passed on,
					// unlike in DocByIds.
					if (rawFxid < 0 || rawDocid < 0)
					{
						return new TextResponse("");
					}
					else
					{
						String text = ShadowSvrInterface.getDocText(rawFxid, rawDocid);
						return new TextResponse(text);
					}
				}
				case NotifyClientIsActive:
					return new TextResponse("1");
					
				case SaveBookmark:
				{
					// new bookmark
					String noteFxid = args[0];
					String noteDocId = args[1];
					String noteLastModified = args[2];
					String noteDocPara = args[3];
					String noteText = args[4];
					String noteTitle = args[5];
					
					// Note text is cut to its first 256 characters before it is stored and used
					// for the subject.
					noteText = (noteText.length() > 256) ? noteText.substring(0, 256) : noteText;
					
					NoteStore noteStore;
					try
					{
						// The store is built and loaded on every request, so it includes notes
						// saved by earlier requests.
						noteStore = new NoteStore(STATRefApplication.getAppContext(), LinkResolver.platformName());
						noteStore.loadNotes();
					}
					catch (Exception ex)
					{
						NoteResource failure = new NoteResource();
						failure.errorMessage = "Unable to read from local bookmark database.  Bookmark save failed.";
						return failure;
					}
					
					// does edition of title already have bookmark in same location?
					for (int i = 0; i < noteStore.notes.size(); ++i)
					{
						// A location is taken when the fxid, docid and paragraph strings all match
						// exactly.
						NoteRecord item = noteStore.notes.get(i);
						if (item.fxId.equals(noteFxid) && item.docId.equals(noteDocId) && item.paraId.equals(noteDocPara))
						{
							NoteResource failure = new NoteResource();
							failure.errorMessage = "You already have a bookmark in this location.";
							return failure;
						}
					}
					
					// assign id to bookmark: the lowest one not yet taken
					HashSet<Integer> takenIds = new HashSet<Integer>();
					// Unparseable note ids are added as -1, which never blocks the search that
					// starts at 0. Example: ids 0, 1 and 3 give 2.
					for (int i = 0; i < noteStore.notes.size(); ++i)
					{
						takenIds.add(Utilities.parseIntOrDefault(noteStore.notes.get(i).noteId, -1));
					}
					int numericNoteId = 0;
					while (takenIds.contains(numericNoteId))
						++numericNoteId;
					
					// the bookmark path can only be read from a downloaded, open title
					int fid = Utilities.parseIntOrDefault(noteFxid, -1);
					int docId = Utilities.parseIntOrDefault(noteDocId, -1);
					FileSpec fileSpec = FxDownloader.getStatus(fid);
					// Both FileSpec flags must be set and the title open; otherwise the note is
					// saved with an empty path.
					String bookmarkPath = (fileSpec.temporary && fileSpec.createIfMissing && TitleSession.checkTitleOpen(fid)) ? ShadowSvrInterface.getBookmarkPath(fid, docId) : "";
					
					// save the notes
					String noteId = String.valueOf(numericNoteId);
					// The truncated text is passed in two argument positions.
					NoteRecord note = new NoteRecord(noteId, noteTitle, noteText, bookmarkPath, noteText, noteFxid, noteDocId, noteDocPara, noteLastModified);
					try
					{
						noteStore.saveNote(note);
					}
					catch (Exception ex)
					{
						NoteResource failure = new NoteResource();
						failure.errorMessage = "Unable to write to local bookmark database.  Bookmark save failed.";
						return failure;
					}
					String subject = noteText;
					// Subjects longer than 100 characters keep 97 and gain "...", giving exactly
					// 100.
					subject = (subject.length() <= 100) ? subject : (subject.substring(0, 100 - 3) + "...");
					return new NoteResource("Bookmark Saved: " + subject, String.valueOf(numericNoteId));
				}
					
				case ResolveBookmark:
				{
					// open up bookmark
					String noteId = args[0];
					// Ids that do not parse to a non-negative integer are rejected before the
					// store is read; the lookup below still compares the raw string, so "07" would
					// not find note "7".
					if (Utilities.parseIntOrDefault(noteId, -1) < 0)
					{
						return new BookmarkResource("This bookmark is corrupt.");
					}
					
					NoteStore noteStore;
					try
					{
						noteStore = new NoteStore(STATRefApplication.getAppContext(), LinkResolver.platformName());
						noteStore.loadNotes();
					}
					catch (Exception ex)
					{
						return new BookmarkResource("Unable to read from local bookmark database.  Bookmark loading failed.");
					}
					
					for (int i = 0; i < noteStore.notes.size(); ++i)
					{
						NoteRecord item = noteStore.notes.get(i);
						
						if (item.noteId.equals(noteId))
						{
							// found note
							int fxid = Utilities.parseIntOrDefault(item.fxId, -1);
							// Missing or unparseable doc and paragraph ids default to 1.
							int docId = Utilities.parseIntOrDefault(item.docId, 1);
							int para = Utilities.parseIntOrDefault(item.paraId, 1);
							
							// make sure title is open
							if (!TitleSession.checkTitleOpen(fxid))
							{
								BookmarkResource failure = new BookmarkResource();
								String note;
								String resourceDir = ResourceCache.getStringResource(fxid);
								// The failure is diagnosed in order: no resource entry means no
								// access; a zero bundle version or a size differing from it means
								// an incomplete download; then the FileSpec reports expired or not
								// activated; anything else gets a generic message.
								if (resourceDir == null)
								{
									note = "This bookmark is associated with a title you do not currently have access to.";
								}
								else
								{
									// diagnose failure
									String title = ResourceCache.getStringOrUnknown(fxid);
									FxBundle fxBundle = new FxBundle(resourceDir);
									if (fxBundle.getVersion() == 0 || fxBundle.size != fxBundle.getVersion())
										note = "Before you can load this bookmark, you must fully download \"" + title + "\"";
									else
									{
										FileSpec fileSpec = FxDownloader.getStatus(fxid);
										if (fileSpec.exclusive)
											note = "The title \"" + title + "\" is expired.";
										else if (!fileSpec.createIfMissing)
											note = LinkResolver.offlineDisabled ? ("The title \"" + title + "\" is not currently activated.  To activate this title, go back to the login screen and log in with your STAT!Ref account credentials.") : ("The title \"" + title + "\" is not currently activated.  To activate this title, return to the title list and open the title directly.");
										else
											note = "Unable to access the title \"" + title + "\".  Restarting this device or stopping the STAT!Ref process may help.  If this problem persists, contact technical support.";
									}
								}
								failure.errorMessage = note;
								return failure;
							}
							
							// resolve again if no timestamp was saved or the title changed since
							boolean resolveAgain = item.dateModified.equals("");
							if (!resolveAgain)
							{
								// Example: a saved value of 1000 against a title modified at 2000
								// milliseconds resolves again; an unparseable value counts as 0,
								// so it resolves again whenever the title's time is positive.
								resolveAgain = Utilities.parseLongOrDefault(item.dateModified, 0L) < FxBundle.getLastModified(fxid).getTime();
							}
							
							if (resolveAgain)
							{
								// The saved TOC path and context are resolved against the current
								// title, and the note is rewritten with the new ids and the
								// title's current time before returning.
								BookmarkResource resolved = ShadowSvrInterface.getNoteSettings(fxid, item.tocPath, item.context);
								item.fxId = String.valueOf(resolved.fxid);
								item.docId = String.valueOf(resolved.docId);
								item.paraId = String.valueOf(resolved.paraId);
								item.dateModified = String.valueOf(FxBundle.getLastModified(resolved.fxid).getTime());
								noteStore.saveNote(item);
								resolved.anchor = ShadowSvrInterface.getTocText(resolved.fxid, resolved.docId);
								return resolved;
							}
							
							// Otherwise the stored ids are returned as saved, with the TOC text
							// for the document.
							String anchorText = ShadowSvrInterface.getTocText(fxid, docId);
							return new BookmarkResource(fxid, docId, para, anchorText);
						}
					}
					// Reached when no stored note has the requested id.
					return new BookmarkResource("The bookmark database is out of sync.  Please restart the STAT!Ref application or reboot the device.  If this problem persists, please contact support.");
				}
				case DocByUrl:
				case DocFromCache:
				case LoginGuide:
				case VersionCheck_MinSupported:
				case VersionCheck_Latest:
				case FXBundle:
				case FXBundleHash:
				case Certificate:
				case ServerCheck:
				case FXMove:
				case CreateSession:
				case Logout:
				case DocByAddress:
				case TocPageByDocAddress:
				case AlertProductList:
				case AlertArticlesList:
				case AlertArticleHtml:
				case RegisterDeviceToProfile:
				case ForgetDeviceProfile:
				case ProfileDetails:
				case ProfileRegStatus:
				case RegisterForPush:
				case UnregisterForPush:
				case CountryList:
				case EvidenceAlertsFilterData:
				case ThomsonReutersFilterData:
				case SetAlertFilterData:
				case IsSessionActive:
				case UnreadPushCount:
				case ResetUnreadPushCount:
				case EnabledPushSystems:
				case CreateOrChangeProfile:
				case Timezone:
				{
					// not supported on the device; diagnostic message only, not logged
					String message = "DeviceDataSource.HandleRequest called with resource type " + requestType.toString() + " which is invalid for DeviceDataSource.";
					break;
				}
				default:
				{
					String message = "DeviceDataSource.HandleRequest() unhandled request type: " + requestType.toString();
					break;
				}
			}
		}
		catch (Exception ex)
		{
			String message = "Error from DeviceDataSource.HandleRequest() request type: " + requestType.toString();
		}
		
		return new NoOpResponse();
	}
	
	// builds the diagnostic message only; nothing is logged
	private static void logError(ApiMethod requestType, String message)
	{
		String logMessage = "DeviceDataSource.HandleRequest(" + requestType.toString() + ") error: " + message;
	}
	
	/**
	 * Replaces resultIds with the ids of the given entries in order; called only for an error-free
	 * title list.
	 */
	private void copyResultIds(TocInfo resources)
	{
		resultIds = new int[resources.entries.size()];
		for (int i = 0; i < resources.entries.size(); i++)
		{
			TitleEntry te = resources.entries.get(i);
			resultIds[i] = te.titleId;
		}
	}
	
	/**
	 * Returns the ids in titleIdList, in list order and with repeats kept, that are open and not
	 * the dictionary, and trims inactiveTitles to the unopened ids the list asks for. Example:
	 * list "4,x,9" with open titles 4 and 7 and unopened 9 and 12 gives {4}, leaving
	 * inactiveTitles as [9].
	 */
	private int[] filterTitleIds(String titleIdList, ArrayList<Integer> inactiveTitles)
	{
		// no title list given: use all open titles
		if (StringUtils.isEmpty(titleIdList))
		{
			// The empty-list path is the only one that leaves out the med-calc title.
			return collectTitleIds(inactiveTitles, true);
		}
		
		// user settings, so let's collect both the cached IDs and the ignored IDs
		int[] cachedIds = collectTitleIds(inactiveTitles, false);
		
		String[] tokens = titleIdList.split(",");
		int[] userIds = new int[tokens.length];

		for (int i = 0; i < tokens.length; i++)
		{
			userIds[i] = Utilities.parseIntOrDefault(tokens[i], -1);
		}
		
		// build a vector with the requested titles that we have in the cache
		Vector<Integer> filteredTitles = new Vector<Integer>();
		for (int i = 0; i < userIds.length; i++)
		{
			if (userIds[i] >= 0 && Utilities.arrayContains(cachedIds, userIds[i]))
				filteredTitles.add(userIds[i]);
		}
		
		// filter out any inactive IDs that didn't make it through user filtering
		for (int i = 0; i < inactiveTitles.size(); i++)
		{
			// The index steps back after a removal so the element shifted into the slot is
			// checked.
			if (!Utilities.arrayContains(userIds, inactiveTitles.get(i)))
			{
				inactiveTitles.remove(i);
				--i;
			}
		}
		
		// convert vectors to primitive form
		int[] filteredTitlesArray = new int[filteredTitles.size()];
		for (int i = 0; i < filteredTitles.size(); i++)
		{
			filteredTitlesArray[i] = filteredTitles.get(i);
		}
		
		return filteredTitlesArray;
	}
	
	/**
	 * Splits resultIds into open titles, returned, and unopened ones, added to the cleared
	 * inactiveTitles; the dictionary, and the med-calc title when skipMedCalc is set, go into
	 * neither.
	 */
	private int[] collectTitleIds(ArrayList<Integer> inactiveTitles, boolean skipMedCalc)
	{
		Vector<Integer> titles = new Vector<Integer>(0);
		int dictionaryId = ResourceCache.getCount();
		
		inactiveTitles.clear();
		for (int i = 0; i < resultIds.length; i++)
		{
			// The dictionary is never searched, and the MedCalc title is skipped when
			// skipMedCalc is set.
			if (dictionaryId == resultIds[i] || (skipMedCalc && LinkResolver.medCalcTitleId == resultIds[i]))
				continue;
			if (TitleSession.checkTitleOpen(resultIds[i]))
				titles.add(resultIds[i]);
			else
				inactiveTitles.add(resultIds[i]);
		}
		
		int[] titlesArray = new int[titles.size()];
		for (int i = 0; i < titles.size(); i++)
		{
			titlesArray[i] = titles.get(i);
		}
		return titlesArray;
	}
	
	private static String getCopyright(int fxid)
	{
		try
		{
			String bibData = ShadowSvrInterface.getBundleObjectText(fxid, "bibliography");
			String copyright = BibliographyParser.parseBibliography(bibData).get("Copyright");
			if (copyright == null)
				return "";
			return copyright;
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	
	/**
	 * Opens each remaining title as a side effect; stepping the index back after a removal keeps
	 * the next entry from being skipped.
	 */
	private static void removeInaccessible(TocInfo resources)
	{
		for (int i = 0; i < resources.entries.size(); i++)
		{
			if (resources.entries.get(i).isDictionary || resources.entries.get(i).isLocked || !TitleSession.ensureTitleIsOpen(resources.entries.get(i).titleId, false, null))
			{
				resources.entries.remove(i);
				i--;
			}
		}
	}
	
	private static Resource inaccessibleTitleError()
	{
		return new MessageResponse("Unable to access the selected title.  Please try again later.", NotificationDuration.LongTime, false, false);
	}
	
	/**
	 * Drops the first occurrence of fxid from the searched titles and re-runs the saved search
	 * over the rest. With a result count of 0 or -1, or when that was the last title, the search
	 * is reset and NO_RESULTS returned; an id not searched gives NOT_FOUND. Example: titles
	 * {3,5,7}, removing 5 searches {3,7}.
	 */
	public final int removeTitle(int fxid)
	{
		if (resultCount <= 0)
		{
			reset();
			return ResultCode.NO_RESULTS;
		}
		
		for (int i = 0; i < titleIds.length; i++)
		{
			if (titleIds[i] == fxid)
			{
				int[] newTitles = new int[titleIds.length - 1];
				for (int j = 0, k = 0; j < titleIds.length && k < newTitles.length; j++)
				{
					if (j != i)
						newTitles[k++] = titleIds[j];
				}
				titleIds = newTitles;
				
				if (titleIds.length == 0)
				{
					reset();
					return ResultCode.NO_RESULTS;
				}
				
				// trigger search
				if (this.searchHandle >= 0)
					ShadowSvrInterface.deleteSearchResults(this.searchHandle);
				this.searchHandle = ShadowSvrInterface.executeSearch(titleIds, query, stem, filterType);
				if (this.searchHandle < 0)
				{
					this.resultCount = 0;
				}
				else
				{
					this.resultCount = ShadowSvrInterface.getResultCount(this.searchHandle);
				}
				
				return ResultCode.REMOVED;
			}
		}
		
		return ResultCode.NOT_FOUND;
	}
	
	/**
	 * Clears the main search and deletes its handle; stem, filterType and the dictionary and
	 * med-calc handles keep their values.
	 */
	public final void reset()
	{
		resultCount = -1;
		if (searchHandle >= 0)
			ShadowSvrInterface.deleteSearchResults(searchHandle);
		searchHandle = -1;
		query = "";
		inactiveUnsearched = 0;
		titleIds = new int[0];
	}
	
	/**
	 * Records the main search in a Bundle; page is always 1 and the title ids are comma-joined,
	 * the form filterTitleIds reads.
	 */
	public final Bundle saveState()
	{
		Bundle state = new Bundle();
		
		state.putInt("resultcount", resultCount);
		state.putInt("page", 1);
		state.putString("query", query);
		state.putString("titlelist", StringUtils.join(",", titleIds));
		state.putBoolean("stem", stem);
		state.putInt("filtertype", filterType);
		state.putInt("inactiveUnsearchedTitles", inactiveUnsearched);
		
		return state;
	}
}
