/*
 * Reads a text file from the app's external files directory into one StringBuilder. readLine drops
 * line terminators, so the lines are joined with nothing between them. Any open or read error is
 * rethrown unchecked as a RuntimeException.
 */
package com.belnelia.nativetools.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileReader {
    static String TAG = "YTB";
    public static StringBuilder getFileContent(Context mContext, String fileName){
        StringBuilder sb = new StringBuilder();
        // A null argument selects the root of the app-specific external files directory.
        File mFile = new File(mContext.getExternalFilesDir(null), fileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            // For example, the lines "AB" and "CD" come back as "ABCD".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            isr.close();
            fis.close();
        } catch (FileNotFoundException e) {
            // A missing file is wrapped in RuntimeException, so callers need no checked exception
            // handling.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // closing the stream releases the file handle on the error path too
            try { if (fis != null) fis.close(); } catch (IOException ignored) { }
        }
        return  sb;
    }
}
