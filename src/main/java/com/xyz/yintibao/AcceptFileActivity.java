/*
 * Passes a file given to this activity on to the app's "yintibao" scheme: it rebuilds the incoming
 * URI as a string and opens it with a VIEW intent, also sending the string as the "filePath"
 * extra.
 */
package com.xyz.yintibao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AcceptFileActivity extends AppCompatActivity {
    private static String TAG = "YINTIBAO_3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("----------*******************************AcceptFile**************************-------------");

        Uri uri = getIntent().getData();
        String filePath = uri.getPath();
        if(filePath==null||filePath.isEmpty())filePath="";else if("content".equals(uri.getScheme()))filePath=uri.toString();else filePath="file://"+filePath;

        Uri jumpUri = Uri.parse("yintibao://"+filePath);
        Intent intentOpen = new Intent(Intent.ACTION_VIEW, jumpUri);
        intentOpen.putExtra("filePath", filePath);
        startActivity(intentOpen);
    }
}
