// Stand-in for tess-two's TessBaseAPI: hands recognition on to the machine's Tesseract command (Debian's tesseract-ocr).
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {

    private boolean debug;
    private String dataPath;
    private String language;
    private int pageSegMode = 6;
    private final Map<String, String> variables = new LinkedHashMap<>();
    private File imageFile;

    /** With debug on, Tesseract's own messages go to this process's error output. */
    public void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * dataPath is the folder holding "tessdata"; true when <dataPath>/tessdata/<language>.traineddata
     * is there.
     */
    public boolean init(String dataPath, String language) {
        this.dataPath = dataPath;
        this.language = language;
        return new File(dataPath, "tessdata/" + language + ".traineddata").isFile();
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public boolean setVariable(String var, String value) {
        variables.put(var, value);
        return true;
    }

    /**
     * Writes the bitmap to a temporary PNG file, the image the next getUTF8Text() reads (under
     * Robolectric, too, compress writes the bitmap's real pixels).
     */
    public void setImage(Bitmap bmp) {
        try {
            if (imageFile == null)
                imageFile = File.createTempFile("tess", ".png");
            OutputStream out = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Recognizes the image with the settings given; the text without its surrounding blank space. */
    public String getUTF8Text() {
        List<String> command = new ArrayList<>();
        command.add("tesseract");
        command.add(imageFile.getPath());
        command.add("stdout");
        command.add("--tessdata-dir");
        command.add(new File(dataPath, "tessdata").getPath());
        command.add("-l");
        command.add(language);
        command.add("--psm");
        command.add(String.valueOf(pageSegMode));
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            command.add("-c");
            command.add(variable.getKey() + "=" + variable.getValue());
        }
        try {
            Process process = new ProcessBuilder(command)
                    .redirectError(debug ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD)
                    .start();
            byte[] text = process.getInputStream().readAllBytes();
            process.waitFor();
            return new String(text, "UTF-8").trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** Frees the image file. */
    public void end() {
        if (imageFile != null)
            imageFile.delete();
        imageFile = null;
    }
}
