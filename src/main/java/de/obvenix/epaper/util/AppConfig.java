/*
 * Collects the app's fixed settings: service endpoints, issue limits, start-page item codes,
 * package type codes and fragment argument keys. Most members are static constants. The
 * domain-based paths CompletePath, DevAppPath, CompleteDomainPath and adHelper are instance
 * fields, so callers create an AppConfig to read them.
 */
package de.obvenix.epaper.util;

import android.content.Context;

public class AppConfig {

    private static String evivaloginurl = "https://epaper.publisher.example/userlogin/publisher/userlogin.php";
    public static final int maxIssuesAtStart = 3;
    static final int issuesFromServer = 45;
    public static final String puId = "1";
    public static final String clientID = "1";

    public static final int MAIN_ISSUE=1;
    public static final int NEWS_TICKER=2;
    public static final int WEEKLI_INSERTS=4;

    /**
     * Lists the codes 1, 2 and 4 in that order.
     */
    public static Integer[] startPageItems={MAIN_ISSUE,NEWS_TICKER,WEEKLI_INSERTS};
    public static final int videoFeedCell=3;
    public static final int galleryFeedCell=5;


    public static int BEILAGEN_GESAMT=6;


    /**
     * Returns 800 when M31Utils.isTablet reports a tablet and 500 otherwise. MAXIMAGESIZE below is
     * a separate fixed value.
     */
    public static int getMaximagesize(Context context){
            if(M31Utils.isTablet(context)){
                return 800;
            }
            return 500;
    }

    public static final int MAXIMAGESIZE=600;

    //Domain
    public static final String restorePWLink="https://app.publisher.example/passwortvergessen";

    private String Domain = "epaper.publisher.example";
    /**
     * Instance initialisers run in declaration order, so every field built from Domain, Protocol
     * or Path must stay below them. A forward reference by simple name does not compile.
     */
    private String DomainPath = Domain + "/v2/dev_app/app";
    private String DomainDevApp = Domain + "/v2/dev_app";
    private String Protocol = "https://";
    private String Path = "/";


    /**
     * CompletePath is Protocol + Domain + "/v2/dev_app/app" + "/". It serves as a base to which
     * endpoint file names are appended, as adHelper shows.
     */
    public String CompletePath = Protocol + DomainPath + Path;
    public String DevAppPath = Protocol + DomainDevApp + Path;
    public String CompleteDomainPath = Protocol + Domain + Path;
    public String adHelper = CompletePath + "adHelper.php";


    private String CompleteContentPath = CompletePath;
    public static String weekliUrl="https://epaper.publisher.example/v2/dev_app/app/getWeekli.php?deviceType=android";
    public static String urlWebsite="https://www.publisher.example/";
    public static String urlWebsiteAbo="https://abo.publisher.example/";
    public static String tickerUrl="";
    public static String videoUrl="";
    public static String galleryUrl="";
    public static String galleryContentUrl="";
    public static String helpMailAdress="vertrieb@publisher.example";
    public static final boolean articleMarkerEnabled=true;


    public static Boolean startfirstsite=true;


    public static final int PackageType_COMPLETE = 0;
    public static final int PackageType_ARTICLES = 1;
    /**
     * PackageType_PAGES evaluates to 16 and PackageType_EXTERNAL to 17, distinct from COMPLETE 0,
     * ARTICLES 1 and FULL 256.
     */
    public static final int PackageType_PAGES = PackageType_COMPLETE + 16;
    public static final int PackageType_EXTERNAL = PackageType_PAGES + 1;
    public static final int PackageType_FULL = 256;

    public static final String FRAGARGS1INT = "frag_args_1_string";
    public static final String FRAGARGS2INT = "frag_args_2_string";

    static String[] getFreeIssues(){
        return new String[]{"Beilage"};
    }

    public static Integer minaccesslevel = 20;
    /**
     * Returns a fixed list of four issue names joined by semicolons, with spaces already encoded
     * as %20 for use in a URL.
     */
    public static String getIssuename(Context context){
        context.getSharedPreferences("appconfig",Context.MODE_PRIVATE);

        return "Allgemeine%20Zeitung" + ";Billerbecker%20Anzeiger" + ";Gescherer%20Zeitung" + ";Beilage" ;
    }

    static int getProductIDForProductName(String name){
        switch (name){

        }

        return -1;

    }

    public static String getPostLoginURL(){
        return evivaloginurl;
    }

    public static String getDeviceRequestURL() {
        return "https://epaper.publisher.example/PortalDeviceManager/request.php";
    }

    public static String getSessionRequestURL(){
        return "https://backstage.login.example/portallogin2/requestV2.php";
    }


}
