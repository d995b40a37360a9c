/*
 * Asks an external HTTP image-generation service to render a picture of a concept map.
 * doImageGeneration compares the map's stored width and height against a size limit to choose the
 * normal or the large-map service URL. It authenticates one shared principal on first use and
 * makes a token for the resource. It then strips the trailing name from the map's URL and hands
 * that URL and the token to generateCmapImage. That method sends a GET request and only logs or
 * emails on failure, so callers never see errors from the HTTP step.
 */
package nlk.resio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.Principal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import nlk.acl.PrincipalImpl;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.CmapMailer;
import nlk.util.URLFormatter;

public abstract class CmapImageService {

    /**
     * Used for normal maps and as the fallback for large ones; if it is still null when needed,
     * the URI constructor fails and the failure is reported by email.
     */
    private static String _serviceUrl = null;
    public static void setServiceURL( String url ) {
        _serviceUrl = url;
    }

    private static String _largeCmapServiceUrl = null;
    public static void setLargeCmapServiceURL(String url) {
        _largeCmapServiceUrl = url;
    }

    /**
     * Without a separate large-map URL, both sizes go to the same service.
     */
    public static String getLargeCmapServiceURL() {
        return (_largeCmapServiceUrl != null) ? _largeCmapServiceUrl : _serviceUrl;
    }

    /**
     * Created on the first call and then reused for every later image request in this JVM.
     */
    private static Principal _imageGenPrincipal = null;

    /**
     * Limit on width times height in pixels; it is compared against the product, not against
     * either side.
     */
    protected static final int MAX_NORMAL_MAP_SIZE = 100000000;

    public static void doImageGeneration( ResourceInfo resInfo, ObjectId resourceId) throws ResioXcp {
        System.out.println("CmapImageService: doImageGeneration()");

        // Starts as true, so a map with no stored dimensions is sent to the large-map service.
        boolean cmapTooBig = true;
        Integer cmapWidth = (Integer)resInfo.getTrans("CMAP_WIDTH");
        Integer cmapHeight = (Integer)resInfo.getTrans("CMAP_HEIGHT");
        if (cmapWidth != null && cmapHeight != null) {
            System.out.println("doImageGeneration: got cmapHeight and width "+cmapWidth.intValue()+","+cmapHeight.intValue());
            // The long cast keeps the product from overflowing: 50000 x 50000 is 2,500,000,000,
            // beyond the int range. An 8000 x 12000 map gives 96,000,000 and uses the normal
            // service; 20000 x 20000 gives 400,000,000 and uses the large one.
            cmapTooBig = ((long) cmapWidth.intValue() * cmapHeight.intValue()) > MAX_NORMAL_MAP_SIZE;
        }

        if (_imageGenPrincipal == null) {
            // Under LDAP the root-folder account is actually authenticated; otherwise a principal
            // is built from the account name alone.
            if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP)) {
                String username = PrivServer.getPrivServer().getLdapRootFolderAccount();
                String passwd = PrivServer.getPrivServer().getLdapRootFolderPassword();

                _imageGenPrincipal = Authentication.authenticateUser(username, passwd);
            } else {
                String username = PrivServer.getPrivServer().getRootFolderAccount();
                _imageGenPrincipal = new PrincipalImpl(username);
            }
        }

        Authentication.AuthenticationToken token = Authentication.createAuthenticationToken(_imageGenPrincipal, resourceId);
        String cmapUrl = resInfo.getURLToResource();
        // With no stored URL, one is built from the cached server id, the resource id and the file
        // name.
        if (cmapUrl == null) {
            cmapUrl = URLFormatter.generateURL( resInfo.getCachedServerId(),
                                                resInfo.getResourceId(),
                                                resInfo.getFilename() );
        }
        System.out.println("Calling generatecmapImage with url "+cmapUrl);
        generateCmapImage( removeNameFromCmapUrl(cmapUrl), token, cmapTooBig);
    }

    public static HostnameVerifier allHostsValid = new HostnameVerifier() {
        public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
            return true;
        }
    };

    public static TrustManager[] trustAllCerts = new TrustManager[] {
        new javax.net.ssl.X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) {
            }
        }
    };

    /**
     * Drops the last path segment when it comes after "id=", so "s/x?id=7/MyMap" becomes
     * "s/x?id=7". If either marker is missing, or the last slash comes before "id=", the URL is
     * returned unchanged and the case is logged.
     */
    private static String removeNameFromCmapUrl( String cmapUrl ) {
        int lastIndexOfSeparator = cmapUrl.lastIndexOf( "/" );
        int startIdIndex = cmapUrl.indexOf("id=");

        if( lastIndexOfSeparator < 0 || startIdIndex < 0 ) {
            System.out.println("CmapImageService: case 1, problem removing name from cmapurl "+cmapUrl);
            return cmapUrl;
        }

        if( lastIndexOfSeparator > startIdIndex ) {
            return cmapUrl.substring( 0, lastIndexOfSeparator );
        } else {
            System.out.println("CmapImageService: case 2, problem removing name from cmapurl "+cmapUrl);
            return cmapUrl;
        }
    }

    public static void generateCmapImage(String cmapUrl, Authentication.AuthenticationToken token, boolean useLarge)
    {
        try
        {
            URI serviceUri = null;
            if (useLarge) {
                serviceUri = new URI(getLargeCmapServiceURL());
            } else {
                serviceUri = new URI(_serviceUrl);
            }

            StringBuffer queryStringBuf = new StringBuffer();
            queryStringBuf.append("cmapUrl=");
            queryStringBuf.append(cmapUrl);
            queryStringBuf.append("&");
            queryStringBuf.append("cmapServerAuthToken=");
            queryStringBuf.append(token.getId().toString());

            // The five-argument URI constructor quotes characters that are not legal in a query,
            // and toASCIIString then escapes non-ASCII ones; any query already on the configured
            // service URL is replaced.
            URI cmapServiceUrl = new URI(serviceUri.getScheme(), serviceUri.getAuthority(), serviceUri.getPath(),
                    queryStringBuf.toString(), serviceUri.getFragment());
            URL url = new URL(cmapServiceUrl.toASCIIString());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setAllowUserInteraction(false);

            // HTTPS connections use the default certificate and hostname checks
            conn.connect();

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                System.err.println("\n*************************\n"+
                                   "Problem generating image for cmap "+cmapUrl+", server returned code "+status);
                // For 4xx and 5xx codes the body is read from the error stream; for other non-200
                // codes it comes from the normal stream. Either way it is logged.
                BufferedReader r = new BufferedReader(
                    new InputStreamReader(status >= 400 ? conn.getErrorStream() : conn.getInputStream()));
                StringBuffer buf = new StringBuffer();
                String line;
                while ((line = r.readLine()) != null)
                {
                    buf.append(line).append("\n");
                }
                r.close();
                System.err.println("\n"+buf.toString());
                System.err.println("\n*************************\n");
            }
            conn.disconnect();
        }
        catch (Throwable e)
        {
            // Every Throwable ends here, so this method never throws; the stack trace is both
            // logged and mailed through CmapMailer as a server status message.
            System.err.println("\n*************************\n"+
                               "Problem generating image for cmap "+cmapUrl);
            e.printStackTrace();
            System.err.println("\n*************************\n");
            
            StringWriter writer = new StringWriter();
            writer.append("Problem calling image generation service with cmapUrl "+cmapUrl+"\n");
            e.printStackTrace(new PrintWriter(writer));
            CmapMailer.sendCmapServerStatusEmail("Problem generating cmap image", writer.toString());
        }
    }

}
