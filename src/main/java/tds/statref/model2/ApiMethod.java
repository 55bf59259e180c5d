/*
 * Names the operations the client can request from the server, covering documents, tables of
 * contents, sessions, search, activation, bundles, alert profiles, filters and push registration.
 * The enum has no fields or methods, so each constant serves only as an identifier.
 */
package tds.statref.model2;

public enum ApiMethod
{
    DocByIds,
    DocByAddress,
    DocByUrl,
    TitleDetails,
    TitleList,
    TocPage,
    CreateSession,
    Logout,
    Search,
    SearchResult,
    DictionaryQuery,
    DictionaryResult,
    ResolveBookmark,
    SaveBookmark,
    TitleImage,
    LoginGuide,
    VersionCheck_MinSupported,
    VersionCheck_Latest,
    SpellingSuggestions,
    TocPageByDocAddress,
    TocPageParent,
    DocFromCache,
    FXBundle,
    FXBundleHash,
    Certificate,
    SearchTitleList,
    FXMove,
    FileDelete,
    FXDelete,
    ServerCheck,
    ActivationInfo,
    BeginDeactivate,
    Deactivate,
    Activate,
    MedCalcSearch,
    MedCalcSearchResult,
    RawDocument,
    BundleItem,
    NotifyClientIsActive,
    AlertProductList,
    AlertArticlesList,
    AlertArticleHtml,
    RegisterDeviceToProfile,
    ForgetDeviceProfile,

    ProfileDetails,

    ProfileRegStatus,

    RegisterForPush,

    UnregisterForPush,

    CountryList,

    CreateOrChangeProfile,

    EvidenceAlertsFilterData,

    ThomsonReutersFilterData,

    SetAlertFilterData,

    IsSessionActive,

    UnreadPushCount,

    ResetUnreadPushCount,

    EnabledPushSystems,

    Timezone
}
