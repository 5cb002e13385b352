package com.beldania.s40thieves;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomizedExceptionHandler(Context context) {
        this.context = context;
        //get current exception handler
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // A handler from an earlier onCreate hands on to the same default, so each crash is logged once
        if (defaultUEH instanceof CustomizedExceptionHandler)
            defaultUEH = ((CustomizedExceptionHandler) defaultUEH).defaultUEH;
    }

    public void uncaughtException(Thread t, Throwable e) {
        File file = new File(context.getFilesDir(),"crash.log");
        try {
            FileWriter fr = new FileWriter(file,true);
            PrintWriter pr = new PrintWriter(fr);
            pr.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ");
            e.printStackTrace(pr);
            pr.close();
            fr.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // The default handler ends the process
        if (defaultUEH != null)
            defaultUEH.uncaughtException(t, e);
    }

}
