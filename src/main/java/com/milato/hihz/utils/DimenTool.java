/*
 * Runs on the desktop through main. It reads the base dimens.xml, scales every dimen value into
 * eight copies for smallest-width folders from sw240dp to sw800dp, prints five of them and writes
 * all eight through writeFile.
 */
package com.milato.hihz.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class DimenTool {

    @SuppressWarnings("resource")
    public static void gen() {
        // The relative path resolves against the working directory, so the program must be started
        // from the project root.
        File sourceFile = new File("./app/src/main/res/values/dimens.xml");
        BufferedReader reader = null;
        StringBuilder sw240 = new StringBuilder();
        StringBuilder sw320 = new StringBuilder();
        StringBuilder sw330 = new StringBuilder();
        StringBuilder sw360 = new StringBuilder();
        StringBuilder sw480 = new StringBuilder();
        StringBuilder sw600 = new StringBuilder();
        StringBuilder sw720 = new StringBuilder();
        StringBuilder sw800 = new StringBuilder();
        try {
            System.out.println("生成不同分辨率：");
            reader = new BufferedReader(new FileReader(sourceFile));
            String tempString = null;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                // Only lines containing a closing dimen tag are rescaled, and each must hold one
                // complete element on a single line.
                if (tempString.contains("</dimen>")) {
                    String prex = tempString.substring(0, tempString.indexOf(">") + 1);
                    // stuff starts two characters before the last '<', so it keeps a two-letter
                    // unit plus the closing tag. For example, <dimen name="a">20dp</dimen> gives
                    // prex <dimen name="a">, value 20 and stuff dp</dimen>.
                    String stuff = tempString.substring(tempString.lastIndexOf("<") - 2);
                    // The unit must be exactly two characters, such as dp or sp. An unparsable
                    // value throws NumberFormatException, which the IOException handler below does
                    // not catch.
                    String value = tempString.substring(tempString.indexOf(">") + 1, tempString.indexOf("</dimen>") - 2);
                    double v = Double.parseDouble(value);
                    // Each factor is the folder width over 800: sw360 uses 360/800 = 0.45, so 20dp
                    // becomes 9.00dp, and sw330 uses 33/80 = 0.4125. The pattern #0.00 always
                    // gives two decimals and at least one integer digit.
                    DecimalFormat df = new DecimalFormat("#0.00");
                    // 240
                    sw240.append(prex).append(df.format(0.3 * v)).append(stuff).append("\r\n");
                    // 320
                    sw320.append(prex).append(df.format(0.4 * v)).append(stuff).append("\r\n");
                    // 330
                    sw330.append(prex).append(df.format((33.0 / 80) * v)).append(stuff).append("\r\n");
                    // 360
                    sw360.append(prex).append(df.format(0.45 * v)).append(stuff).append("\r\n");
                    // 480
                    sw480.append(prex).append(df.format(0.6 * v)).append(stuff).append("\r\n");
                    // 600
                    sw600.append(prex).append(df.format(0.75 * v)).append(stuff).append("\r\n");
                    // 720
                    sw720.append(prex).append(df.format(0.9 * v)).append(stuff).append("\r\n");
                    // 800
                    sw800.append(prex).append(df.format(1 * v)).append(stuff).append("\r\n");
                    // Skips the verbatim copy below, so each dimen line appears once per output.
                    continue;
                }
                // Other lines, such as the XML header, resources tags and comments, are copied
                // unchanged into every output.
                sw240.append(tempString).append("\n");
                sw320.append(tempString).append("\n");
                sw330.append(tempString).append("\n");
                sw360.append(tempString).append("\n");
                sw480.append(tempString).append("\n");
                sw600.append(tempString).append("\n");
                sw720.append(tempString).append("\n");
                sw800.append(tempString).append("\n");
            }
            // The finally block closes the reader again, which covers the case where reading
            // throws; closing an already closed BufferedReader has no effect.
            reader.close();
            // Only sw360 through sw800 are printed; sw240, sw320 and sw330 are written without
            // console output.
            System.out.println("<!--  sw360 -->");
            System.out.println(sw360);
            System.out.println("<!--  sw480 -->");
            System.out.println(sw480);
            System.out.println("<!--  sw600 -->");
            System.out.println(sw600);
            System.out.println("<!--  sw720 -->");
            System.out.println(sw720);
            System.out.println("<!--  sw800 -->");
            System.out.println(sw800);
            // Each output replaces any existing file at that path.
            writeFile("./app/src/main/res/values-sw240dp/dimens.xml", sw240.toString());
            writeFile("./app/src/main/res/values-sw320dp/dimens.xml", sw320.toString());
            writeFile("./app/src/main/res/values-sw330dp/dimens.xml", sw330.toString());
            writeFile("./app/src/main/res/values-sw360dp/dimens.xml", sw360.toString());
            writeFile("./app/src/main/res/values-sw480dp/dimens.xml", sw480.toString());
            writeFile("./app/src/main/res/values-sw600dp/dimens.xml", sw600.toString());
            writeFile("./app/src/main/res/values-sw720dp/dimens.xml", sw720.toString());
            writeFile("./app/src/main/res/values-sw800dp/dimens.xml", sw800.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    /**
     * Writes the text followed by a line separator through println. FileWriter truncates an
     * existing file first, and IOExceptions are printed rather than thrown.
     */
    public static void writeFile(String path, String string) {
        PrintWriter out = null;
        File f = new File(path);
        // mkdirs builds the whole missing folder chain, such as values-sw240dp on the first run.
        if(!f.getParentFile().exists()){
            f.getParentFile().mkdirs();
        }
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
            out.println(string);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(path)));
            out.println(string);
        } catch (IOException e) {
            e.printStackTrace();
        }
        out.close();
    }

    public static void main(String[] args) {
        gen();
    }

}
