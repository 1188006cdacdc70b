/*
 * Shows a bill as a swipeable set of page images and offers menu actions to download it as a PDF,
 * open the payment page, email it and list its eSerts. onCreate splits the BillId extra into
 * catalog, database, document key, page and PDF-flag fields, which the background tasks send to
 * ServiceClient. It then starts LoadPageTask, and when that succeeds the pager is built from
 * images read back from BillingDatabase. Each network action first checks the connection, then
 * shows a progress dialog in the shared progressDialog field and runs an AsyncTask whose
 * onPostExecute cancels that dialog and reports the outcome.
 */
package com.veltelin.abcco40.secure;

import android.support.v7.app.AppCompatActivity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.veltelin.abcco40.R;
import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.system.BillingDatabase;
import com.veltelin.abcco40.system.ServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewBillActivity extends AppCompatActivity {

    /**
     * Pager adapter over the bill's page bitmaps; all of them are loaded from BillingDatabase
     * once, in the constructor, and then handed to each page fragment.
     */
    class PageAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        private Context context;
        private List<Bitmap> pages = null;

        /**
         * Needs pageCounter to be assigned first, because a successful load writes the first
         * counter text into it; setupPager keeps that order.
         */
        public PageAdapter(android.support.v4.app.FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            BillingDatabase db = new BillingDatabase(this.context);
            this.pages = db.getBillImages(0);
            // A non-empty lastError wins over any loaded pages: the error is toasted and the
            // counter is left unchanged.
            if (db.lastError.length() > 0) {
                Toast.makeText(this.context, db.lastError, Toast.LENGTH_LONG).show();
            } else if (this.pages != null) {
                pageCounter.setText(String.format(getResources().getString(R.string.billview_page_n_of_n), "1", Integer.toString(this.pages.size())));
            }
            db.close();
        }

        @Override
        public int getCount() {
            // A null page list gives an empty pager instead of an exception.
            return this.pages != null ? this.pages.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives the whole bitmap list plus its own index.
            return BillPageFragment.newInstance(position, pages);
        }
    }

    /**
     * Fetches the bill's eSerts from the service, then either opens EsertsActivity with them or
     * tells the user that there are none or that the call failed.
     */
    private class LoadEsertsTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Filled in onPostExecute from the database, not from the service call's return value.
         */
        List<Map<String, String>> esertList = null;

        private LoadEsertsTask() {
        }

        /**
         * Runs off the UI thread; any exception becomes a false result and is reported to the
         * service through exceptionAlert.
         */
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
                Map<String, String> requestData = new HashMap();
                requestData.put("CatalogID", catalogId);
                requestData.put("DBID", dbId);
                requestData.put("DocKey", docKey);
                ServiceClient client = new ServiceClient(ViewBillActivity.this);
                // Cleared before the call so that a message left by an earlier request cannot be
                // shown for this one.
                AppUtils.resultMessage = "";
                result = client.getEserts(requestData);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
                ServiceClient client2 = new ServiceClient(ViewBillActivity.this);
                Map<String, String> adminRequestData = new HashMap();
                // toString() here resolves to the task's own inherited toString, so the reported
                // class path names this task; if the report itself fails, that failure is only
                // printed.
                adminRequestData.put("ClassPath", toString());
                adminRequestData.put("FuncName", "doInBackground()");
                adminRequestData.put("StackTrace", Log.getStackTraceString(e));
                try {
                    client2.exceptionAlert(adminRequestData);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            // Unlike the other tasks, this one checks progressDialog for null before cancelling
            // it.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            String message;
            if (result) {
                BillingDatabase db = new BillingDatabase(ViewBillActivity.this);
                this.esertList = db.getEserts();
                db.close();
                // Success with an empty list shows an info dialog instead of an empty popup.
                // dialogBuilder comes from onCreate.
                if (esertList == null || esertList.size() == 0) {
                    dialogBuilder.setMessage(R.string.eserts_currently_not_available);
                    dialog = dialogBuilder.create();
                    dialog.show();
                    return;
                }
                Intent myIntent = new Intent(ViewBillActivity.this, EsertsActivity.class);
                // The cast needs the list returned by getEserts to be Serializable, otherwise it
                // throws ClassCastException; EsertsActivity reads the list back under the same
                // key.
                myIntent.putExtra("EsertsList", (Serializable) this.esertList);
                myIntent.putExtra("EsertsLocation", esertUrl);
                startActivityForResult(myIntent, 1);
                return;
            }
            // With no server message a generic retrieval error is shown; otherwise the message is
            // formatted into the service-error text, so a resultMessage of Timeout appears inside
            // that template.
            if (AppUtils.resultMessage == null || AppUtils.resultMessage.length() <= 0) {
                message = ViewBillActivity.this.getResources().getString(R.string.eserts_error_retrieving_list);
            } else {
                message = String.format(ViewBillActivity.this.getResources().getString(R.string.info_error_calling_service), AppUtils.resultMessage);
            }
            Toast.makeText(ViewBillActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            // When AppUtils.resultCode equals 3, a failure closes this screen with result code
            // -2.
            if (AppUtils.resultCode == 3) {
                ViewBillActivity.this.setResult(-2, new Intent());
                ViewBillActivity.this.finish();
            }
        }
    }

    /**
     * Asks the service for the bill's page images in PNG format with Page set to 0 and, on
     * success, builds the pager, whose adapter reads the images from BillingDatabase.
     */
    private class LoadPageTask extends AsyncTask<String, Void, Boolean> {
        private LoadPageTask() {
        }

        /**
         * Unlike LoadEsertsTask and SendEmailTask, this method neither catches nor reports
         * exceptions from ServiceClient.
         */
        protected Boolean doInBackground(String... params) {
            Map<String, String> requestData = new HashMap();
            ServiceClient client = new ServiceClient(ViewBillActivity.this);
            requestData.put("CatID", catalogId);
            requestData.put("DBID", dbId);
            requestData.put("DocKey", docKey);
            requestData.put("DocPages", docPages);
            requestData.put("Page", "0");
            AppUtils.resultMessage = "";
            return client.viewBill(requestData, "PNG");
        }

        protected void onPostExecute(Boolean result) {
            String message;
            // setupPager runs before the progress dialog is cancelled, so the spinner stays up
            // while the adapter loads every bitmap from the database.
            if (result) {
                ViewBillActivity.this.setupPager();
                progressDialog.cancel();
                return;
            }
            // This is the dialog created by the first onResume; it is cancelled without a null
            // check.
            progressDialog.cancel();
            if (AppUtils.resultMessage == null || AppUtils.resultMessage.length() <= 0) {
                message = ViewBillActivity.this.getResources().getString(R.string.info_error_retrieving_bill_images);
            } else {
                message = String.format(ViewBillActivity.this.getResources().getString(R.string.info_error_calling_service), AppUtils.resultMessage);
            }
            Toast.makeText(ViewBillActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            if (AppUtils.resultCode == 3) {
                ViewBillActivity.this.setResult(-2, new Intent());
                ViewBillActivity.this.finish();
            }
        }
    }

    /**
     * Asks the service to email the bill and toasts whether it was sent.
     */
    private class SendEmailTask extends AsyncTask<String, Void, Boolean> {
        private SendEmailTask() {
        }

        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
                Map<String, String> requestData = new HashMap();
                requestData.put("CatID", catalogId);
                requestData.put("DBID", dbId);
                requestData.put("DocKey", docKey);
                requestData.put("DocPages", docPages);
                ServiceClient serviceClient = new ServiceClient(ViewBillActivity.this);
                AppUtils.resultMessage = "";
                result = serviceClient.emailBill(requestData);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
                ServiceClient serviceClient2 = new ServiceClient(ViewBillActivity.this);
                Map<String, String> requestData2 = new HashMap();
                requestData2.put("ClassPath", toString());
                requestData2.put("FuncName", "doInBackground()");
                requestData2.put("StackTrace", Log.getStackTraceString(e));
                try {
                    serviceClient2.exceptionAlert(requestData2);
                } catch (Exception ez) {
                    ez.printStackTrace();
                }
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            // Cancelled without a null check, so sendEmail must have created progressDialog first.
            progressDialog.cancel();
            String message;
            if (result) {
                Toast.makeText(ViewBillActivity.this.getApplicationContext(), ViewBillActivity.this.getString(R.string.billview_billsent), Toast.LENGTH_LONG).show();
                return;
            }
            if (AppUtils.resultMessage == null || AppUtils.resultMessage.length() <= 0) {
                message = ViewBillActivity.this.getResources().getString(R.string.billview_billnotsent);
            } else {
                message = String.format(ViewBillActivity.this.getResources().getString(R.string.info_error_calling_service), AppUtils.resultMessage);
            }
            Toast.makeText(ViewBillActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            if (AppUtils.resultCode == 3) {
                ViewBillActivity.this.setResult(-2, new Intent());
                ViewBillActivity.this.finish();
            }
        }
    }

    /**
     * Downloads the bill in the format given as params[0] (downloadPdf passes PDF) and saves the
     * bytes then held in BillingDatabase as a timestamped file.
     */
    class DownloadPdfTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The outer activity is kept as a field so that ViewPdfClickListener and the file-writing
         * code can reach it.
         */
        final ViewBillActivity activity = ViewBillActivity.this;

        private DownloadPdfTask() {
        }

        protected Boolean doInBackground(String... params) {
            ServiceClient client = new ServiceClient(ViewBillActivity.this);
            Map<String, String> requestData = new HashMap();
            requestData.put("CatID", catalogId);
            requestData.put("DBID", dbId);
            requestData.put("DocKey", docKey);
            requestData.put("DocPages", docPages);
            requestData.put("Page", "0");
            AppUtils.resultMessage = "";
            // Same request as LoadPageTask but with the caller's format, so params must hold at
            // least one value.
            return client.viewBill(requestData, params[0]);
        }

        protected void onPostExecute(Boolean result) {
            progressDialog.cancel();
            String fileName;
            if (result) {
                AlertDialog alertDialog = new AlertDialog.Builder(ViewBillActivity.this).create();
                alertDialog.setTitle(ViewBillActivity.this.getString(R.string.info_success));
                alertDialog.setMessage(ViewBillActivity.this.getString(R.string.info_download_pdf_success));
                // Back cancels the dialog, while a touch outside it does not.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(true);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "View PDF", new ViewPdfClickListener(this));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ViewBillActivity.this.getString(R.string.close), new NoOpClickListener(this));
                // The success dialog is shown first; the file write below then runs on the UI
                // thread while it is open, and a failed write closes it again.
                alertDialog.show();
                FileOutputStream outputStream;
                BillingDatabase db = new BillingDatabase(activity);
                // The file contents are read from the database after the service call; a null
                // result writes nothing and leaves the success dialog open.
                byte[] billData = db.getBillData(0);
                db.close();
                // The name is bill_ followed by the current time in milliseconds, so repeated
                // downloads get distinct names unless two fall in the same millisecond.
                fileName = String.format("bill_%s.pdf", new Date().getTime());
                if (billData != null) {
                    String state = Environment.getExternalStorageState();
                    // Otherwise the file goes to app-private storage.
                    if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                        try {
                            outputStream = new FileOutputStream(file);
                            try {
                                outputStream.write(billData);
                                outputStream.flush();
                            } finally {
                                outputStream.close();
                            }
                        } catch (IOException ex) {
                            // A write failure in the public Downloads folder removes the success
                            // dialog and asks the user to enable write permission.
                            alertDialog.dismiss();
                            Toast.makeText(activity, "Write Permission denied: Enable write permission.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        try {
                            // MODE_PRIVATE overwrites any existing file of that name in the app's
                            // files directory.
                            outputStream = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
                            try {
                                outputStream.write(billData);
                                outputStream.flush();
                            } finally {
                                outputStream.close();
                            }
                        } catch (IOException ex2) {
                            alertDialog.dismiss();
                            // Here a failure shows the same error dialog as a failed download, not
                            // a toast.
                            AppUtils.showMessageDialog(activity, activity.getString(R.string.ERROR), ViewBillActivity.this.getString(R.string.info_download_pdf_failed), ViewBillActivity.this.getString(R.string.close));
                        }
                    }
                }
            } else {
                AppUtils.showMessageDialog(activity, activity.getString(R.string.ERROR), ViewBillActivity.this.getString(R.string.info_download_pdf_failed), ViewBillActivity.this.getString(R.string.close));
            }
        }
    }


    /**
     * Package-visible so that PageChangeListener can read the page count.
     */
    PageAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Package-visible page counter label; setupPager assigns it, and both PageAdapter and
     * PageChangeListener write to it.
     */
    TextView pageCounter = null;
    /**
     * Shared by every task: each action overwrites it with a new progress dialog, which that
     * task's onPostExecute cancels.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Built once in onCreate and reused by LoadEsertsTask for the no-eSerts message; dialog holds
     * the latest dialog created from it.
     */
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog dialog = null;
    /**
     * True until the first onResume shows the initial loading dialog.
     */
    private boolean firstResume = true;

    /**
     * Read from BillingDatabase in onCreate; a null or blank value hides the eSert menu item.
     */
    private String esertUrl = null;
    /**
     * The fields from catalogId through pdfEnabled come from the BillId extra in onCreate and stay
     * empty strings until then.
     */
    private String catalogId = "";
    private String dbId = "";
    private String docKey = "";
    private String docPages = "";
    private String pdfEnabled = "";

    /**
     * Shows the eSert loading spinner and starts LoadEsertsTask only when AppUtils reports a
     * connection; otherwise only the snackbar appears.
     */
    private void loadEserts() {
        if (AppUtils.checkConnection(this)) {
            this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.info_please_wait), getResources().getString(R.string.eserts_retrieving_list), true);
            new LoadEsertsTask().execute();
            return;
        }
        showNoConnection();
    }

    /**
     * Same pattern as loadEserts, but requests the bill in PDF format.
     */
    private void downloadPdf() {
        if (AppUtils.checkConnection(this)) {
            this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.info_please_wait), getString(R.string.info_downloading), true);
            new DownloadPdfTask().execute("PDF");
            return;
        }
        showNoConnection();
    }

    /**
     * Opens the PayAdd page under Secure with the View Bill title, a slide transition and no
     * spinner; no progress dialog or task is involved.
     */
    private void openPayAdd() {
        if (AppUtils.checkConnection(this)) {
            HashMap<String, String> urlOptions = new HashMap();
            urlOptions.put("pagetitle", getString(R.string.nav_view_bill));
            urlOptions.put("transition", "slide");
            urlOptions.put("spinner", "false");
            AppUtils.openPageWithOptions("Secure", "PayAdd", this, urlOptions, null, false);
            overridePendingTransition(R.anim.slide_top_to_bottom, 0);
            return;
        }
        showNoConnection();
    }

    /**
     * Same pattern as loadEserts, running SendEmailTask.
     */
    private void sendEmail() {
        if (AppUtils.checkConnection(this)) {
            this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.info_please_wait), getResources().getString(R.string.info_sendingemail), true);
            new SendEmailTask().execute();
            return;
        }
        showNoConnection();
    }

    /**
     * Builds the pager after LoadPageTask succeeds; pageCounter is found first because the
     * PageAdapter constructor writes the first counter text.
     */
    private void setupPager() {
        this.pageCounter = (TextView) findViewById(R.id.txtPager);
        this.pagerAdapter = new PageAdapter(getSupportFragmentManager(), this);
        this.viewPager = (ViewPager) findViewById(R.id.pager_view_bill);
        this.viewPager.removeAllViews();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new PageChangeListener(this));
    }

    /**
     * Shows the no-connection snackbar in the activity's CoordinatorLayout, colored with the
     * primary color and white action text.
     */
    private void showNoConnection() {
        Snackbar snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.coordinatorLayout), R.string.no_connection, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Back, and the toolbar home button through onOptionsItemSelected, leaves only while
     * connected: the tutorial flag is turned off and the screen finishes. Offline, the user stays
     * here and sees the snackbar.
     */
    public void onBackPressed() {
        if (AppUtils.checkConnection(this)) {
            AppUtils.setTutorialOff(this);
            overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.slide_top_to_bottom);
            finish();
            return;
        }
        showNoConnection();
    }

    /**
     * Reads the bill identity, starts loading the page images and prepares the shared info dialog;
     * onResume then shows the spinner that LoadPageTask cancels.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
        setContentView(R.layout.view_bill_activity);
        overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.slide_top_to_bottom);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar.
        toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        // After every bdsbill= is removed, BillId must hold at least five |-separated fields, or
        // the array access below throws; for example bdsbill=C1|D2|K3|4|yes gives catalogId C1,
        // dbId D2, docKey K3, docPages 4 and pdfEnabled yes.
        String[] billIdFields = getIntent().getStringExtra("BillId").replace("bdsbill=", "").split("\\|");
        this.catalogId = billIdFields[0];
        this.dbId = billIdFields[1];
        this.docKey = billIdFields[2];
        this.docPages = billIdFields[3];
        this.pdfEnabled = billIdFields[4];

        // Started before esertUrl and dialogBuilder are set below; its onPostExecute uses neither.
        new LoadPageTask().execute();

        BillingDatabase db = new BillingDatabase(this);
        esertUrl = db.getEsertsLocation();
        db.close();
        // Info dialog template reused by LoadEsertsTask; its OK button only dismisses the dialog.
        this.dialogBuilder = new AlertDialog.Builder(this);
        this.dialogBuilder.setTitle(getResources().getString(R.string.eSerts_dialogtitle_information));
        this.dialogBuilder.setPositiveButton(getResources().getString(R.string.buttonname_ok), new DismissClickListener(this));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewbill_menu, menu);
        // The PDF action is offered only when the fifth BillId field equals yes, ignoring case.
        if (!this.pdfEnabled.equalsIgnoreCase("yes")) {
            menu.findItem(R.id.menu_item_pdf).setVisible(false);
        }
        if (this.esertUrl == null || this.esertUrl.trim().isEmpty()) {
            menu.findItem(R.id.menu_item_esert).setVisible(false);
        }
        return true;
    }

    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * Each menu id maps to one action method; home goes through onBackPressed so that it gets the
     * same connection check.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_pdf:
                downloadPdf();
                return true;
            case R.id.menu_item_pay:
                openPayAdd();
                return true;
            case R.id.menu_item_email:
                sendEmail();
                return true;
            case R.id.menu_item_esert:
                loadEserts();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the first resume shows the bill loading spinner; coming back from EsertsActivity or a
     * PDF viewer does not reopen it.
     */
    protected void onResume() {
        if (this.firstResume) {
            this.progressDialog = ProgressDialog.show(this, getResources().getString(R.string.info_please_wait), getResources().getString(R.string.info_retrieving_bill_image), true);
            this.firstResume = false;
        }
        super.onResume();
    }

    /**
     * Empty and without a super call, so this activity saves no view or fragment state.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }
}
