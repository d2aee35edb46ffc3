package com.obvozo.markerinoutconversionlib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Writes the Final Cut 7 and Final Cut X XML of one clip XML for the movies that a transfer made
 * of it. The clip XML is read as avidaleconverterrtn reads it, and the XML is written by the same
 * code. Each convert method returns 0 on success, 1 when the source XML is missing or unreadable
 * or there is no movie, and 2 when the output cannot be created; none throws.
 */
public class finalcutxmlconverterrtn extends avidaleconverterrtn {

    /**
     * Stream prefixes of a movie with several video streams, in track order. A movie with one
     * video stream has none.
     */
    private static final String[] STREAM_PREFIXES = {"A_", "B_", "C_", "D_", "QSLS_"};

    /**
     * Reads the clip XML into the cd fields. Returns 0 on success and 1 on any failure.
     */
    public int readCDXML(File srcXMLFile) {
        return readOdysseyXML(srcXMLFile);
    }

    /**
     * Writes destXMLPath/<clip XML name>_FCP7.xml.
     */
    public int convertFcp7Xml(String srcXMLPath,
                              String destXMLPath,
                              String srcMovFilename,
                              String currentProjectRate,
                              String newProjectRate,
                              String[] Mov_Name,
                              String[] Start_TC,
                              int[] Frame_Ct,
                              int sdHdFlag,
                              int trackIndex) {
        return convert(srcXMLPath, destXMLPath, "_FCP7.xml", srcMovFilename, currentProjectRate, newProjectRate, Mov_Name, Start_TC, Frame_Ct, trackIndex);
    }

    /**
     * Writes destXMLPath/<clip XML name>_FCPX.fcpxml.
     */
    public int convertFcp10Xml(String srcXMLPath,
                               String destXMLPath,
                               String srcMovFilename,
                               String currentProjectRate,
                               String newProjectRate,
                               String[] Mov_Name,
                               String[] Start_TC,
                               int[] Frame_Ct,
                               int sdHdFlag,
                               int trackIndex) {
        return convert(srcXMLPath, destXMLPath, "_FCPX.fcpxml", srcMovFilename, currentProjectRate, newProjectRate, Mov_Name, Start_TC, Frame_Ct, trackIndex);
    }

    /**
     * srcMovFilename is either the one movie's path, or a template such as
     * "/dst/CLIP/CLIP_%s%01d.mov" that takes the stream prefix and the file index that Mov_Name
     * holds. The output rate is newProjectRate; the start timecodes count at currentProjectRate.
     */
    private int convert(String srcXMLPath, String destXMLPath, String suffix, String srcMovFilename,
                        String currentProjectRate, String newProjectRate,
                        String[] Mov_Name, String[] Start_TC, int[] Frame_Ct, int trackIndex) {
        PrintStream dest = null;
        try {
            File srcXMLFile = new File(srcXMLPath);
            File[] files = movieFiles(srcMovFilename, Mov_Name, trackIndex);
            if ((null == files) || (0 != readCDXML(srcXMLFile))) {
                return 1;
            }

            String clipName = srcXMLFile.getName();
            int pos = clipName.lastIndexOf('.');
            if (pos > 0) {
                clipName = clipName.substring(0, pos);
            }
            try {
                dest = new PrintStream(new File(destXMLPath, clipName + suffix), "UTF-8");
            } catch (FileNotFoundException ex) {
                return 2;
            }

            if (suffix.endsWith(".fcpxml")) {
                writeFcp10Xml(dest, clipName, files, Start_TC, Frame_Ct, newProjectRate, currentProjectRate);
            } else {
                double rate = Double.parseDouble(newProjectRate.replace(',', '.'));
                int fcpTimebase = (int) Math.round(rate);
                String fcpNtsc = (Math.abs(rate - fcpTimebase) < 0.005) ? "FALSE" : "TRUE";
                int tcTimebase = (int) Math.round(Double.parseDouble(currentProjectRate.replace(',', '.')));

                dest.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                dest.println("<!DOCTYPE xmeml>");
                writeFcp7Xml(dest, clipName, files, Start_TC, Frame_Ct, fcpTimebase, fcpNtsc, tcTimebase, false);
            }
            return dest.checkError() ? 2 : 0;
        } catch (Exception ex) {
            // a value of the clip XML or of the arguments that does not parse
            return 1;
        } finally {
            if (null != dest) {
                dest.close();
            }
        }
    }

    /**
     * The movie of each file index, or null when there is none. The stream prefix is the first
     * whose movie exists, trying trackIndex's own first.
     */
    private static File[] movieFiles(String srcMovFilename, String[] Mov_Name, int trackIndex) {
        if ((null == srcMovFilename) || (null == Mov_Name) || (0 == Mov_Name.length)) {
            return null;
        }
        String[] prefixes = new String[STREAM_PREFIXES.length + 2];
        prefixes[0] = (trackIndex < STREAM_PREFIXES.length) ? STREAM_PREFIXES[trackIndex] : "";
        prefixes[1] = "";
        System.arraycopy(STREAM_PREFIXES, 0, prefixes, 2, STREAM_PREFIXES.length);
        for (String prefix : prefixes) {
            File[] files = new File[Mov_Name.length];
            boolean exist = true;
            for (int k = 0; k < Mov_Name.length; k++) {
                int fileIndex = Mov_Name[k].isEmpty() ? 0 : Integer.parseInt(Mov_Name[k]);
                files[k] = new File(String.format(srcMovFilename, prefix, fileIndex)).getAbsoluteFile();
                exist = exist && files[k].isFile();
            }
            if (exist) {
                return files;
            }
        }
        return null;
    }
}
