/*
 * Base type for parsed server replies. createResource picks the subclass that matches a request's
 * type and feeds it the raw body, the request's own params and the reply headers. Most types map
 * to a dedicated parser, and many share TextResponse. Callers get an object that is already
 * parsed, or null for Logout and any unlisted type.
 */
package tds.statref.model;

import tds.statref.alerts.AlertArticlesResponse;
import tds.statref.alerts.UnreadCountResponse;
import tds.statref.api.Request;
import tds.statref.imagecache.TocInfo;
import tds.statref.imagecache.TocLoader;

public abstract class Resource {

	/**
	 * Implementations fill their own fields from data; params are the request's parameters, for
	 * example ActivateResponse reads its code from params[0], and headers supplies values read
	 * through Headers.getHeader.
	 */
	public abstract void parseResponse(byte[] data, String[] params, Headers headers);

    /**
     * Every non-null result has had parseResponse called exactly once before it is returned.
     */
    public static Resource createResource(Request request, byte[] source, Headers headers) {
        Resource target = null;
        switch(request.type) {
            case DocByIds:
            case DocByAddress:
            case DocByUrl:
            case AlertArticleHtml:
                target = new TextResponse();
                break;
            case TitleDetails:
                target = new TitleInfo();
                break;
            case TitleList:
                target = new TocInfo();
                break;
            case TocPage:
            case TocPageParent:
            case TocPageByDocAddress:
                target = new TocLoader();
                break;
            case CreateSession:
                target = new CreateSessionResponse();
                break;
            // Parsed and returned here, which gives the same result as the shared parse at the
            // end.
            case Timezone:
                target = new TextResponse();
                target.parseResponse(source, request.params, headers);
                return target;
            // Leaves target null, so no parsing happens and null is returned; callers must handle
            // that.
            case Logout:
                break;
            // Search and MedCalcSearch replies share the same parser.
            case Search:
            case MedCalcSearch:
                target = new SearchResponse();
                break;
            case SearchResult:
                target = new ResultPage();
                break;
            // Parsed first, then given its own gradient colors, so these colors replace anything
            // parseResponse set.
            case MedCalcSearchResult:
                target = new ResultPage();
                target.parseResponse(source, request.params, headers);
               ((ResultPage)target).startColor = "#CAF6E6";
               ((ResultPage)target).endColor = "#D0E4DA";
                return target;
            case DictionaryQuery:
                target = new TextResponse();
                break;
            case DictionaryResult:
                target = new TextResponse();
                break;
            case ResolveBookmark:
                target = new BookmarkResource();
                break;
            case SaveBookmark:
                target = new NoteResource();
                break;
            case TitleImage:
                target = new TitleImage();
                break;
            case LoginGuide:
                target = new TextResponse();
                break;
            case VersionCheck_MinSupported:
                target = new TextResponse();
                break;
            case VersionCheck_Latest:
                target = new TextResponse();
                break;
            case SpellingSuggestions:
                target = new SpellingResult();
                break;
            case FXBundleHash:
                target = new FxBundleHashResource();
                break;
            case Certificate:
                target = new OfflineAccountResource();
                break;
            // ServerCheck reuses the same parser as Certificate.
            case ServerCheck:
                target = new OfflineAccountResource();
                break;
            case BeginDeactivate:
                target = new DeletedContent();
                break;
            case Deactivate:
                target = new AckResource();
                break;
            case Activate:
                target = new ActivateResponse();
                break;
            case BundleItem:
                target = new RawResponse();
                break;
            case NotifyClientIsActive:
                target = new TextResponse();
                break;
            case AlertProductList:
                target = new UnreadCountResponse();
                break;
            case AlertArticlesList:
                target = new AlertArticlesResponse();
                break;
            case RegisterDeviceToProfile:
                target = new RegisterDeviceResponse();
                break;
            case CountryList:
                target = new PairListResource();
                break;
            case ForgetDeviceProfile:
                target = new ForgetDeviceResponse();
                break;
            case ProfileDetails:
                target = new ProfileDetailsResponse();
                break;
            case CreateOrChangeProfile:
                target = new TextResponse();
                break;
            case ProfileRegStatus:
                target = new ProfileRegStatusResponse();
                break;
            case EvidenceAlertsFilterData:
                target = new JsonResponse();
                break;
            case ThomsonReutersFilterData:
                target = new JsonResponse();
                break;
            case SetAlertFilterData:
                target = new TextResponse();
                break;
            case RegisterForPush:
                target = new RegisterPushResponse();
                break;
            case UnregisterForPush:
                target = new TextResponse();
                break;
            case IsSessionActive:
                target = new TextResponse();
                break;
            // The unread push count is parsed by PagePosition.
            case UnreadPushCount:
                target = new PagePosition();
                break;
            case ResetUnreadPushCount:
                target = new TextResponse();
                break;
            case EnabledPushSystems:
                target = new TextResponse();
                break;
            // Unlisted types leave target null, so the method returns null without parsing.
            default:
                new StringBuilder("Resource.FactoryNew called with resource type ")
                        .append(request.type.toString())
                        .append(" which is invalid for Resource.FactoryNew.");
                break;
        }
        // Single parse point for all cases that exit the switch with break.
        if(target != null)
            target.parseResponse(source, request.params, headers);
        return target;
    }
}
