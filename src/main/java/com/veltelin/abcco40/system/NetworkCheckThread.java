package com.veltelin.abcco40.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches spacer.png from AppUtils.baseUrl and then checks for an active connected network. The
 * result goes into connected[0], so the caller can read it after the thread ends. It is written
 * only on HTTP 200; any other status or exception leaves the caller's value unchanged.
 */
final class NetworkCheckThread extends Thread
{
    final Context context;
    final boolean[] connected;

    NetworkCheckThread(final Context context, final boolean[] connected)
    {
        this.context = context;
        this.connected = connected;
    }

    @Override
    public void run()
    {
        // Set SSL configuration
        AppUtils.applyDevSsl();
        // Initialize a reference for the connection object
        HttpsURLConnection connection = null;

        try
        {
            // Create the connection
            final URL serverUrl = new URL(AppUtils.baseUrl + "Resources/Images/spacer.png");
            // baseUrl must be https. An http URL makes this cast throw ClassCastException, which
            // none of the catches below handle.
            connection = (HttpsURLConnection) serverUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Ensure that the response code is HTTP status OK
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Defaults to false
                this.connected[0] = false;

                final NetworkInfo networkInfo = ((ConnectivityManager) this.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();

                if ((networkInfo != null) && networkInfo.isConnected())
                {
                    // Has an available network
                    this.connected[0] = true;
                }
            }
        }
        catch (final MalformedURLException e)
        {
            // Nothing to do
        }
        catch (final IOException e)
        {
            // Nothing to do
        }
        finally
        {
            // Attempt to disconnect if a connection is available
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
