/*
 * Web page screen that loads the page on top of the application-wide URL stack into the inherited
 * appView each time it resumes. It also fills form fields with results returned by other
 * activities. onResume picks the transition animation from AppUtils.NavigationState, builds an
 * .aspx URL from the top NavItem or loads the SSO login URL, and pops items whose "history"
 * attribute is "false". onActivityResult injects JavaScript that writes a scanned card number or
 * bank details into page elements.
 */
package com.veltelin.abcco40;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.veltelin.abcco40.system.ApplicationURLStack;
import com.veltelin.abcco40.system.BaseWebActivity;
import com.veltelin.abcco40.system.NavItem;
import com.veltelin.abcco40.system.AppUtils;

import io.card.payment.CreditCard;

public class DynamicActivity extends BaseWebActivity {


    /**
     * These hold the values from the last top-of-stack item read in onResume; they keep their old
     * values when the stack is empty or the peeked item is null.
     */
    private String pageLabel = "";
    private String pageFolder = "";
    private String queryString = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String jsCode = "";
        // Code 5 is a card scan result: the card number is written into the element whose id is
        // AppUtils.lastError. The script runs only on KitKat and later, where evaluateJavascript
        // exists; older devices get no update.
        if (requestCode == 5) {
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
                jsCode = String.format("javascript:function populateCardNumber() {document.getElementById('%s').value='%s';} populateCardNumber();", AppUtils.lastError, scanResult.cardNumber);
                final WebView webView = (WebView) appView.getView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(jsCode, new WebStopLoadingCallback(this, webView));
                }

            }
        } else if (requestCode == 8) {
            if (data == null) return;

            // Code 8 fills bank fields, with element ids and values from AppUtils. When countryCookie
            // is "ca", ignoring case, three fields are set; otherwise two, plus the ACH type
            // dropdown at index 1.
            if ("ca".equalsIgnoreCase(AppUtils.countryCookie)) {

                jsCode = String.format("javascript:function populateBankInfo() {document.getElementById('%s').value='%s'; document.getElementById('%s').value='%s'; document.getElementById('%s').value='%s';} populateBankInfo();",
                        AppUtils.routingFieldId, AppUtils.routingNumber, AppUtils.accountFieldId, AppUtils.accountNumber, AppUtils.institutionFieldId, AppUtils.institutionNumber);
            } else {

                jsCode = String.format("javascript:function populateBankInfo() {document.getElementById('%s').value='%s'; document.getElementById('%s').value='%s'; document.getElementById('ctl00_main_ddlACHType').selectedIndex = 1;} populateBankInfo();",
                        AppUtils.routingFieldId, AppUtils.routingNumber, AppUtils.accountFieldId, AppUtils.accountNumber);
            }
            // This script goes through loadUrl with a javascript: URL rather than
            // evaluateJavascript, so it runs at any API level.
            appView.loadUrl(jsCode);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing connection shows the disconnect overlay but does not stop the page load below.
        if (!AppUtils.checkConnection(this)) AppUtils.showDisconnectOverlay(this, true);
        // goingBack is cleared once it is used, so the next resume plays a forward transition.
        // "fade" selects the fade pair; any other value selects the default activity pair.
        if (AppUtils.NavigationState.goingBack) {
            AppUtils.NavigationState.goingBack = false;
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        } else if (AppUtils.NavigationState.transition.equalsIgnoreCase("fade"))
            overridePendingTransition(R.anim.trans_fade_in, R.anim.trans_fade_out);
        else overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

        // The Application object is cast to ApplicationURLStack, which holds the shared navigation
        // stack; when the stack is empty, nothing is loaded.
        ApplicationURLStack applicationURL = (ApplicationURLStack) getApplicationContext();

        if (applicationURL.urlStack.size() > 0) {

            try {

                // With the SSO extra true, AppUtils.ssoLoginUrl is loaded instead of the
                // stack top.
                if (!getIntent().getBooleanExtra("SSO", false)) {
                    NavItem item = applicationURL.urlStack.peek();
                    if (item != null) {
                        pageLabel = item.getLabel();
                        pageFolder = item.getFolder();
                        queryString = item.getUrl();
                        // A non-empty url gets a leading "?" so it can be appended directly after
                        // ".aspx"; an empty url adds nothing.
                        queryString = !queryString.isEmpty() ? "?" + queryString : "";

                    }

                    // Given folder "Bill", page "Pay" and url "id=3", this gives baseUrl +
                    // "Bill/Pay.aspx?id=3". Without a folder, a direct-URL item with a "url" param
                    // loads its url as-is. "Map" gets latitude and longitude as Latitude
                    // and Longitude.
                    String link = pageFolder.isEmpty() ? item.isDirectUrl() && item.getParams().containsKey("url") ? item.getUrl() : pageLabel.equalsIgnoreCase("Map") ? String.format("%s%s.aspx?Latitude=%s&Longitude=%s", AppUtils.baseUrl, pageLabel, AppUtils.latitude, AppUtils.longitude) : String.format("%s%s.aspx%s", AppUtils.baseUrl, pageLabel, queryString) : String.format("%s%s/%s.aspx%s", AppUtils.baseUrl, pageFolder, pageLabel, queryString);
                    appView.loadUrl(link);
                    AppUtils.networkCheckEnabled = false;
                } else appView.loadUrl(AppUtils.ssoLoginUrl);

                // An item whose "history" attribute is "false" is popped after its page loads, so
                // a later visit to the stack does not find it on top. Any exception in this block
                // is ignored, and the page stays as it was.
                if (!AppUtils.NavigationState.goingBack && applicationURL.urlStack.peek().getAttribute("history").equalsIgnoreCase("false"))
                    applicationURL.urlStack.pop();
            } catch (Exception ex) {
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
