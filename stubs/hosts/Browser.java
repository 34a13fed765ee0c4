// Stand-in for the device's browser during sign-in: opens the authorization URL that AppAuth hands to the
// browser, follows the sign-in service's redirects over HTTPS and stops at the redirect into the app
// (com.caldaza.vault:/oauth2redirect?code=...&state=...), which it hands back as a browser would: an ACTION_VIEW
// intent for AppAuth's RedirectUriReceiverActivity. Used by the tests and the start command (host side).
package hosts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Browser {

    /** AppAuth's extra on AuthorizationManagementActivity's start intent: the browser intent it will start. */
    private static final String AUTH_INTENT_EXTRA = "authIntent";
    private static final String REDIRECT_RECEIVER = "net.openid.appauth.RedirectUriReceiverActivity";

    private Browser() { }

    /**
     * Loads the authorization URL and the https redirects after it; returns the first redirect that leaves the
     * web (the app's redirect URI with code and state, or with error).
     */
    public static String follow(String authorizationUri) throws IOException {
        String location = authorizationUri;
        for (int hops = 0; hops < 10; hops++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Accept", "text/html,*/*");
            int status = conn.getResponseCode();
            String next = conn.getHeaderField("Location");
            if (status / 100 != 3 || next == null) {
                InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = body == null ? "" : new String(OpenIdProvider.readAll(body), StandardCharsets.UTF_8);
                conn.disconnect();
                throw new IOException("no redirect from " + location + ": HTTP " + status + " " + text);
            }
            conn.disconnect();
            next = URI.create(location).resolve(next).toString();
            String scheme = URI.create(next).getScheme();
            if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return next;
            location = next;
        }
        throw new IOException("too many redirects from " + authorizationUri);
    }

    /**
     * The authorization URL inside the intent AppAuth starts: AuthorizationManagementActivity's start intent
     * (LoginActivity's startActivityForResult) or the browser intent that activity starts.
     */
    public static String authorizationUri(Intent appAuthIntent) {
        Intent browserIntent = appAuthIntent.getParcelableExtra(AUTH_INTENT_EXTRA);
        Uri uri = (browserIntent != null ? browserIntent : appAuthIntent).getData();
        return uri == null ? null : uri.toString();
    }

    /** The intent with which the browser hands the redirect to the app (RedirectUriReceiverActivity). */
    public static Intent redirectIntent(Context context, String redirectUri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setClassName(context, REDIRECT_RECEIVER);
    }
}
