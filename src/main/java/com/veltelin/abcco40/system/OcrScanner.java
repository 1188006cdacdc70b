package com.veltelin.abcco40.system;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve3x3;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.veltelin.abcco40.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does the whole scan in the constructor. It decodes imageFile, crops the scan strip, runs OCR and
 * parses the text into chequeNumber. If the device reports no camera or the trained data cannot be
 * prepared, none of this runs and chequeNumber stays null.
 */
public class OcrScanner
{
    private final String dataDirName = "tesseract"; // Tesseract data directory
    private final String trainedDataName = "mcr.traineddata"; // The name of the pre-trained data file

    private Context context; // The application context to interact with Android resources
    private Bitmap sourceBitmap; // The bitmap to hold the image to be processed
    private Bitmap croppedBitmap; // The bitmap of the processed image
    private TessBaseAPI tessApi = new TessBaseAPI(); // OCR engine
    private File imageFile; // Image file
    private String ocrText = ""; // Recognized text
    private String chequeNumber; // The final recognized cheque number from OCR text

    /**
     * When a number is parsed, context is cast to Activity and finished with RESULT_OK, so callers
     * must pass an Activity.
     */
    public OcrScanner(Context context, File imageFile) // Scanner object constructor
    {
        this.context = context;
        this.imageFile = imageFile;

        // Check if the device has a camera and ensure trained data availability
        if (hasCamera() && ensureTrainedData(trainedDataName))
        {
            // Get the directory path for Tesseract data
            final String dataDir = String.format("%s/%s", context.getFilesDir(), dataDirName);

            // Setup Tesseract OCR engine
            tessApi = new TessBaseAPI();
            tessApi.setDebug(true);
            tessApi.init(dataDir, "mcr"); // Initialize Tesseract with data directory and language

            // Setup image processing parameters
            tessApi.setPageSegMode(1);
            // Restrict the recognized characters
            tessApi.setVariable("tessedit_char_whitelist", "acd0123456789");

            // Decode image file from path
            sourceBitmap = BitmapFactory.decodeFile(this.imageFile.getPath());
            // Crop bitmap for OCR processing
            croppedBitmap = cropScanArea(sourceBitmap);

            // Check if the cropped bitmap is not null
            if (croppedBitmap != null)
            {
                // Set bitmap for OCR processing
                tessApi.setImage(croppedBitmap);
                // Get recognized text
                ocrText = tessApi.getUTF8Text();
                // Parse cheque number from OCR text
                chequeNumber = parseChequeNumber(ocrText);

                // Release resources
                tessApi.end();
                System.gc();
                // cropScanArea already recycles any non-null source before returning, so this call
                // repeats that on the same bitmap.
                sourceBitmap.recycle(); // Release source bitmap
                croppedBitmap.recycle(); // Release cropped bitmap
            }
            else tessApi.end();
        }
    }

    private boolean hasCamera() // Device Camera
    {
        // Check if the device has a camera
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    /**
     * Reads the whole R.raw.mcr resource into memory in 1024-byte chunks. Returns null on
     * IOException; ensureTrainedData treats null or an empty array as failure.
     */
    private static byte[] loadRawTrainedData(Context context) // Rawdata
    {
        try
        {
            // Open the raw resource as an InputStream
            InputStream inputStream = context.getResources().openRawResource(R.raw.mcr);

            // Create a ByteArrayOutputStream to read the data from the input stream
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Read data from input stream in chunks and write to the output stream
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, count);
            }

            // Close the input stream and return the byte array from the output stream
            inputStream.close();
            return outputStream.toByteArray();
        }
        catch (IOException e)
        {
            // Handle IOException
            return null;
        }
    }
    /**
     * Tries six patterns, in order, on the OCR text with spaces, newlines and tabs removed. Once a
     * pattern matches with every part at its required length, isValid becomes true and the later
     * patterns are skipped. On success the Activity is finished and AppUtils fields are written.
     * On failure an error dialog is shown and "" is returned. Empty OCR text always ends in the
     * failure path.
     */
    private String parseChequeNumber(String ocrText)
    {
        // Initialize variables to store card parts
        String serialNumber = "", routingNumber = "", institutionNumber = "", accountNumber = "";
        // True once a usable match was found.
        boolean isValid = false;

        // Check if the cookie is set
        boolean isEmptyCookie = false, isUSA = false;
        if (AppUtils.countryCookie != null && !AppUtils.countryCookie.isEmpty())
        {
            // Compared case-insensitively; only "us" sets isUSA, which gates the sixth pattern.
            isUSA = AppUtils.countryCookie.toLowerCase().equals("us");
        }
        else if (AppUtils.countryCookie != null)
        {
            isEmptyCookie = true;
        }
        else
        {
            isUSA = true;
        }

        // Check if OCR text is not empty
        if (!ocrText.isEmpty())
        {
            // Remove spaces, newlines, and tabs from the OCR text
            String replaceScanResult = ocrText.replace(" ", "").replace("\n", "").replace("\t", "");

            // Compile the first card pattern
            Pattern p1 = Pattern.compile("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{4})\\w(\\d{3})\\w");
            // Check if OCR text matches the first card pattern
            if (replaceScanResult.matches("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{4})\\w(\\d{3})\\w"))
            {
                // Every group has a fixed width, so after a match the length checks below always
                // pass. Example: "X123YY45678Z901W2345V678Q" gives serialNumber 123, routingNumber
                // 45678, institutionNumber 901, accountNumber 2345678. Separators are \w, which also
                // matches digits.
                Matcher m1 = p1.matcher(replaceScanResult);
                if (m1.matches() && m1.groupCount() == 5)
                {
                    // Extract card parts
                    serialNumber = m1.group(1);
                    routingNumber = m1.group(2);
                    institutionNumber = m1.group(3);
                    accountNumber = m1.group(4) + m1.group(5);

                    // Check if all parts are valid
                    isValid = serialNumber.length() == 3 && routingNumber.length() == 5 && institutionNumber.length() == 3 && accountNumber.length() == 7;
                }
            }

            // Compile the second card pattern
            Pattern p2 = Pattern.compile("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{10})\\w");
            // Check if OCR text matches the second card pattern
            if (replaceScanResult.matches("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{10})\\w") && !isValid)
            {
                Matcher m2 = p2.matcher(replaceScanResult);
                if (m2.matches() && m2.groupCount() == 4)
                {
                    // Extract card parts
                    serialNumber = m2.group(1);
                    routingNumber = m2.group(2);
                    institutionNumber = m2.group(3);
                    accountNumber = m2.group(4);

                    // Check if all parts are valid
                    isValid = serialNumber.length() == 3 && routingNumber.length() == 5 && institutionNumber.length() == 3 && accountNumber.length() == 10;
                }
            }

            // Compile the third card pattern
            Pattern p3 = Pattern.compile("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{4})\\w(\\d{7})\\w+");
            // Check if OCR text matches the third card pattern
            if (replaceScanResult.matches("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{4})\\w(\\d{7})\\w+") && !isValid)
            {
                Matcher m3 = p3.matcher(replaceScanResult);
                if (m3.matches() && m3.groupCount() == 5)
                {
                    // Extract card parts
                    routingNumber = m3.group(2);
                    institutionNumber = m3.group(3);
                    accountNumber = m3.group(4) + m3.group(5);

                    // Check if all parts are valid
                    isValid = routingNumber.length() == 5 && institutionNumber.length() == 3 && accountNumber.length() == 11;
                }
            }

            // Compile the fourth card pattern
            Pattern p4 = Pattern.compile("\\w(\\d{6})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{4})\\w(\\d{7})\\w+");
            // Check if OCR text matches the fourth card pattern
            if (replaceScanResult.matches("\\w(\\d{6})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{4})\\w(\\d{7})\\w+") && !isValid)
            {
                // Same layout as the third pattern, but with a six-digit serialNumber, which is kept here.
                Matcher m4 = p4.matcher(replaceScanResult);
                if (m4.matches() && m4.groupCount() == 5)
                {
                    // Extract card parts
                    serialNumber = m4.group(1);
                    routingNumber = m4.group(2);
                    institutionNumber = m4.group(3);
                    accountNumber = m4.group(4) + m4.group(5);

                    // Check if all parts are valid
                    isValid = routingNumber.length() == 5 && institutionNumber.length() == 3 && accountNumber.length() == 11;
                }
            }

            // Compile the fifth card pattern
            Pattern p5 = Pattern.compile("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{2})\\w(\\d{5})\\w+");
            // Check if OCR text matches the fifth card pattern
            if (replaceScanResult.matches("\\w(\\d{3})\\w+(\\d{5})\\w(\\d{3})\\w(\\d{2})\\w(\\d{5})\\w+") && !isValid)
            {
                // accountNumber is two digits plus five digits, seven in all.
                Matcher m5 = p5.matcher(replaceScanResult);
                if (m5.matches() && m5.groupCount() == 5)
                {
                    // Extract card parts
                    serialNumber = m5.group(1);
                    routingNumber = m5.group(2);
                    institutionNumber = m5.group(3);
                    accountNumber = m5.group(4) + m5.group(5);

                    // Check if all parts are valid
                    isValid = routingNumber.length() == 5 && institutionNumber.length() == 3 && accountNumber.length() == 7;
                }
            }

            // Compile the sixth card pattern
            Pattern p6 = Pattern.compile("\\w+(\\d{9})\\w(\\d{8})\\w*(\\d{4})");
            // Check if OCR text matches the sixth card pattern
            if (replaceScanResult.matches("\\w+(\\d{9})\\w(\\d{8})\\w*(\\d{4})") && !isValid && (isUSA || isEmptyCookie))
            {
                // The trailing four digits in group 3 must be present but are not kept. The result
                // is routingNumber (9 digits) followed by accountNumber (8 digits).
                Matcher m6 = p6.matcher(replaceScanResult);
                if (m6.matches() && m6.groupCount() == 3)
                {
                    // Extract card parts
                    routingNumber = m6.group(1);
                    accountNumber = m6.group(2);

                    // Check if all parts are valid
                    isValid = routingNumber.length() == 9 && accountNumber.length() == 8;
                }
            }
        }

        // Process the card number if valid
        if (isValid)
        {
            // Create an intent
            Intent resultIntent = new Intent();
            // Set the result to OK with the intent
            ((Activity) context).setResult(Activity.RESULT_OK, resultIntent);
            // Finish the current activity
            ((Activity) context).finish();

            // Set routing and account number
            AppUtils.routingNumber = routingNumber;
            // AppUtils.routingNumber and AppUtils.accountNumber receive the parts of whichever
            // pattern matched.
            AppUtils.accountNumber = accountNumber;

            // Set institution number
            if ("ca".equalsIgnoreCase(AppUtils.countryCookie))
            {
                // For "ca" the institutionNumber part is stored and included. With the first example the
                // result is 123+45678+901+2345678, that is "123456789012345678", 18 digits.
                AppUtils.institutionNumber = institutionNumber;
                return serialNumber + routingNumber + institutionNumber + accountNumber;
            }
            else
            {
                // Any other cookie drops institutionNumber: "123456782345678", 15 digits.
                return serialNumber + routingNumber + accountNumber;
            }
        }
        else
        {
            // Show error dialog if the card number is invalid
            AppUtils.showErrorDialog(context, R.string.CHECK_SCAN_ERROR);
            // Also reached when ocrText is empty or no pattern matched.
            return "";
        }
    }

    /**
     * ScriptIntrinsicConvolve3x3 needs API 17. The output bitmap takes the input's size and
     * config.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap sharpen(Bitmap bm) // Image Sharpener
    {
        // Create a new bitmap for the sharpened image
        Bitmap.Config conf = bm.getConfig();
        Bitmap sharpenedBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), conf);

        // Create an RS handler object and allocation object
        RenderScript rs = RenderScript.create(context);
        Allocation tmpIn = Allocation.createFromBitmap(rs, bm);
        Allocation tmpOut = Allocation.createFromBitmap(rs, sharpenedBitmap);

        // Create a ScriptIntrinsic object
        ScriptIntrinsicConvolve3x3 convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
        convolution.setInput(tmpIn);

        // Set the convolution kernel for sharpening
        float[] kernel = {0, -1, 0, -1, 5, -1, 0, -1, 0};
        // Centre times 5 minus the four direct neighbours. The weights sum to 1, so flat areas
        // keep their value. Example: centre 100 with neighbours of 90 gives 500 - 360 = 140.
        convolution.setCoefficients(kernel);

        // Invoke the convolution
        convolution.forEach(tmpOut);
        tmpOut.copyTo(sharpenedBitmap);
        // The result has been copied into sharpenedBitmap, so destroying the context here does not
        // lose it.
        rs.destroy();

        return sharpenedBitmap;
    }
    /**
     * Converts each pixel to black or white by luma and keeps its alpha. The weights sum to 0.9999
     * and the cast truncates. So grey 129 gives 128, which is not above 128 and becomes black,
     * while grey 130 gives 129 and becomes white. Pure red gives 76, black.
     */
    public Bitmap binarize(Bitmap bitmap)
    {
        // Get the dimensions of the input bitmap
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Create a new bitmap for the binarized image
        Bitmap binarized = Bitmap.createBitmap(width, height, bitmap.getConfig());

        // Iterate through each pixel in the bitmap
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Get the color of the pixel at (i, j)
                int pixel = bitmap.getPixel(i, j);
                // Extract the alpha value
                int alpha = Color.alpha(pixel);
                // Extract the RGB values
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Calculate the intensity of the pixel using the formula
                // I = 0.2989R + 0.5870G + 0.1140B
                int intensity = (int)(0.2989 * red + 0.5870 * green + 0.1140 * blue);
                // Binarize the pixel based on intensity threshold
                int binarizedPixel = (intensity > 128) ? 255 : 0;
                // Set the binarized pixel color in the new bitmap
                binarized.setPixel(i, j, Color.argb(alpha, binarizedPixel, binarizedPixel, binarizedPixel));
            }
        }
        return binarized;
    }
    /**
     * The raw data is copied only on the run that creates the tessdata directory. If the directory
     * already exists, true is returned without looking at the file. A failed write returns false.
     */
    public boolean ensureTrainedData(String trainedDataName) // All trained data
    {
        // Get the directory where files are stored
        String filesDir = context.getFilesDir().getAbsolutePath();
        // Create a file object for the tessdata directory
        File tessData = new File(filesDir + "/" + dataDirName + "/tessdata/");

        // Check if the tessdata directory exists
        if (!tessData.exists())
        {
            // If not, create the directory
            tessData.mkdirs();

            // Create a file object for the trained data file
            File outFile = new File(tessData, trainedDataName);

            // Check if the trained data file exists
            if (!outFile.exists())
            {
                // If not, load raw trained data and save it to the file
                byte[] dataAsBytes = loadRawTrainedData(context);

                // false only when the raw resource could not be read or was empty.
                if (dataAsBytes == null || dataAsBytes.length <= 0)
                {
                    return false;
                }
                try
                {
                    FileOutputStream out = new FileOutputStream(outFile);
                    out.write(dataAsBytes);
                    out.close();
                }
                catch (IOException e)
                {
                    // A failed write leaves no partial file or directory, so the next scan copies again
                    outFile.delete();
                    tessData.delete();
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * The pipeline is chosen by screen density, not by image size. At density 2.0 and above the
     * image is resized and cropped. From 1.0 up to 2.0 it is first sharpened and binarized. Below
     * 1.0 the result is always null. source is recycled whenever it is non-null, so callers must
     * not use it afterwards.
     */
    public Bitmap cropScanArea(Bitmap source) // Crop scan area
    {
        // Variables for bitmap manipulation
        Bitmap resizedBitmap = null;
        Bitmap finalBitmap = null;
        Bitmap intermediateBitmap;

        // Check if the source bitmap is null
        if (source == null)
        {
            // If null, return early
            return null;
        }

        // Get image height and width
        int originalHeight = source.getHeight();
        int originalWidth = source.getWidth();

        // Get the screen density
        float screenDensity = context.getResources().getDisplayMetrics().density;

        // Images below the required resolution leave both bitmaps null
        // Check if the screen density is high
        if (screenDensity >= 3.0) // Very high density screen
        {
            // Process for high density screens
            if ((source.getWidth() >= 1920) && (source.getHeight() >= 1080))
            {
                Matrix matrix = new Matrix();
                // Any image of at least 1920x1080 is scaled to exactly that size, without keeping
                // aspect. Example: 4000x3000 scales by 0.48 horizontally and 0.36 vertically.
                float scaleWidth = ((float) 1920) / originalWidth;
                float scaleHeight = ((float) 1080) / originalHeight;

                // Resize the image
                matrix.postScale(scaleWidth, scaleHeight);
                resizedBitmap = Bitmap.createBitmap(source, 0, 0, originalWidth, originalHeight, matrix, false);

                // Crop the scan area
                intermediateBitmap = Bitmap.createBitmap(resizedBitmap, 160, resizedBitmap.getHeight() - 380, resizedBitmap.getWidth() - 1080, 90);
                // At 1920x1080 this strip starts at x=160, y=1080-380=700 and is 1920-1080=840
                // wide and 90 high.
                finalBitmap = intermediateBitmap;
            }
        }
        else if (screenDensity >= 2.0) // Medium density screen
        {
            // Process for medium density screens
            if ((source.getWidth() >= 1920) && (source.getHeight() >= 1080))
            {
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) 1920) / originalWidth;
                float scaleHeight = ((float) 1080) / originalHeight;

                // Resize the image
                matrix.postScale(scaleWidth, scaleHeight);
                resizedBitmap = Bitmap.createBitmap(source, 0, 0, originalWidth, originalHeight, matrix, false);

                // Crop the scan area
                intermediateBitmap = Bitmap.createBitmap(resizedBitmap, 160, resizedBitmap.getHeight() - 380, resizedBitmap.getWidth() - 1070, 90);
                // Same strip as the higher density, except 1920-1070=850 wide.
                finalBitmap = intermediateBitmap;
            }
        }
        else if (screenDensity >= 1.5) // Low density screen
        {
            // Sharpening and binarization procedures
            Bitmap sharpenedBitmap = sharpen(source);
            Bitmap binarizedBitmap = binarize(sharpenedBitmap);

            // Process for low density screens
            if ((source.getWidth() >= 1920) && (source.getHeight() >= 1080))
            {
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) 1920) / originalWidth;
                float scaleHeight = ((float) 1080) / originalHeight;

                // Resize the image
                matrix.postScale(scaleWidth, scaleHeight);
                // Scaling starts from the binarized copy; source only supplies the dimensions.
                resizedBitmap = Bitmap.createBitmap(binarizedBitmap, 0, 0, originalWidth, originalHeight, matrix, false);

                // Crop the scan area
                intermediateBitmap = Bitmap.createBitmap(resizedBitmap, 240, resizedBitmap.getHeight() - 300, resizedBitmap.getWidth() - 950, 80);
                // Strip at x=240, y=1080-300=780, 1920-950=970 wide and 80 high.
                finalBitmap = intermediateBitmap;
            }
            else if ((source.getWidth() >= 1280) && (source.getHeight() >= 720))
            {
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) 1280) / originalWidth;
                float scaleHeight = ((float) 720) / originalHeight;

                // Resize the image
                matrix.postScale(scaleWidth, scaleHeight);
                resizedBitmap = Bitmap.createBitmap(binarizedBitmap, 0, 0, originalWidth, originalHeight, matrix, false);

                // Crop the scan area
                intermediateBitmap = Bitmap.createBitmap(resizedBitmap, 130, resizedBitmap.getHeight() - 200, resizedBitmap.getWidth() - 740, 65);
                // Strip at x=130, y=720-200=520, 1280-740=540 wide and 65 high.
                finalBitmap = intermediateBitmap;
            }

            // Clean up intermediate bitmaps
            binarizedBitmap.recycle();
            sharpenedBitmap.recycle();
        }
        else if (screenDensity >= 1.0) // Very low density screen
        {
            // Sharpening and binarization procedures
            Bitmap sharpenedBitmap = sharpen(source);
            Bitmap binarizedBitmap = binarize(sharpenedBitmap);

            // Process for very low density screens
            if ((source.getWidth() >= 1920) && (source.getHeight() >= 1080))
            {
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) 1920) / originalWidth;
                float scaleHeight = ((float) 1080) / originalHeight;

                // Resize the image
                matrix.postScale(scaleWidth, scaleHeight);
                resizedBitmap = Bitmap.createBitmap(binarizedBitmap, 0, 0, originalWidth, originalHeight, matrix, false);

                // Crop the scan area
                intermediateBitmap = Bitmap.createBitmap(resizedBitmap, 160, resizedBitmap.getHeight() - 380, resizedBitmap.getWidth() - 1080, 90);
                // Same strip as density 3.0: x=160, y=700, 840 by 90.
                finalBitmap = intermediateBitmap;
            }
            else if ((source.getWidth() >= 1280) && (source.getHeight() >= 720))
            {
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) 1280) / originalWidth;
                float scaleHeight = ((float) 720) / originalHeight;

                // Resize the image
                matrix.postScale(scaleWidth, scaleHeight);
                resizedBitmap = Bitmap.createBitmap(binarizedBitmap, 0, 0, originalWidth, originalHeight, matrix, false);

                // Crop the scan area
                intermediateBitmap = Bitmap.createBitmap(resizedBitmap, 130, resizedBitmap.getHeight() - 200, resizedBitmap.getWidth() - 740, 65);
                // Same strip as the 1280x720 case above: x=130, y=520, 540 by 65.
                finalBitmap = intermediateBitmap;
            }

            // Clean up intermediate bitmaps
            sharpenedBitmap.recycle();
            binarizedBitmap.recycle();
        }
        else // Lower density screen
        {
            // Process for lower density screens
            if (source.getWidth() >= 640)
            {
                source.getHeight();
            }
        }

        // Release resources and return the final cropped bitmap
        if (resizedBitmap != null)
        {
            resizedBitmap.recycle();
        }
        // Recycled on every path, including when finalBitmap is null.
        source.recycle();
        return finalBitmap;
    }
}
