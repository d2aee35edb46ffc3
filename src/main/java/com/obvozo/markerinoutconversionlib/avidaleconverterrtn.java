/*
 * Converts a clip-data XML file, together with a list of movie files and their start timecodes and
 * frame counts, into editor interchange files. readOdysseyXML parses the source with DOM and
 * copies tag values into instance fields. convertAvidALE and convertFcp10Xml each call it first,
 * then open a destination file and hand those fields to writeFcp7Xml or writeFcp10Xml. The writers
 * treat the movies as one recording cut into consecutive files: clip-data frame numbers (in/out
 * points and marks) count across all files and are placed in the file whose frame range holds
 * them. Timecode strings become frame numbers through tcToFrame and isDropFrame, and movie paths
 * and names come from movieFiles and movieName.
 */
package com.obvozo.markerinoutconversionlib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Keeps the values of one parsed clip-data file in package-private fields, so readOdysseyXML must
 * run before either writer, and the values stay until the next read replaces them. The fields have
 * no synchronization, so one instance must not run two conversions at the same time.
 */
public class avidaleconverterrtn {

    /**
     * Each cd field holds the text content of the first element with the matching tag, stored as
     * read. The writers trim most of them at each use, but cdAudChannels and the in, out and mark
     * values are used untrimmed.
     */
    String cdFrameCt;
    String cdAudChannels;
    String cdProduct;
    String cdVidFmt;
    String cdLastStartTC;
    String cdReel;
    String cdScene;
    String cdTake;
    String cdCamera;
    String cdProject;
    String cdShootDay;
    /**
     * Stays "none", or keeps the value from an earlier read, when the file has no shot_angle; the
     * writers read it only while hasAngle is true.
     */
    String cdShotAngle = "none";
    /**
     * Picks the timebase in convertAvidALE only; writeFcp10Xml takes its rates from cdVidFmt
     * instead.
     */
    String cdInputRate;
    /**
     * Five in/out pairs, index 0 holding in1/out1, as frame numbers counted from the first frame
     * of the first movie across all files. The writers read them only while hasClipdata is true.
     */
    String[] cdIn = {"0", "0", "0", "0", "0"};
    String[] cdOut= {"0", "0", "0", "0", "0"};
    /**
     * Ten marks, mark1 at index 0, using the same frame count across all files as cdIn.
     */
    String[] cdMark = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
    /**
     * The xmeml writer turns YES in any letter case into TRUE and anything else into FALSE; the
     * fcpxml note writes the text as read.
     */
    String cdGood = "YES";
    String cdLognote = "none";

    /**
     * Set on each successful read to whether a shot_angle element exists anywhere in the document.
     */
    boolean hasAngle;
    /**
     * Set on each read to whether a clipdata element exists; it gates every use of the in/out
     * pairs, marks, good and lognote.
     */
    boolean hasClipdata;

    /**
     * Returns 0 after filling the fields, 1 on any exception. Every tag read through item(0) is
     * required: when a tag is absent, item(0) returns null, getTextContent throws
     * NullPointerException and the catch returns 1. Fields assigned before that point keep their
     * new values. Only shot_angle and the clip-data group are optional.
     */
    int readOdysseyXML(File srcXMLFile) {

        Document src = null;

        try {
            // If the parser behind this factory does not recognize one of the features set below,
            // setFeature throws ParserConfigurationException, and the method returns 1 before any
            // parsing.
            DocumentBuilderFactory builderFactory =
                    DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builderFactory.setXIncludeAware(false);

            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Reads the whole file into a DOM tree; malformed XML or a read error throws and leads
            // to a return of 1.
            src = builder.parse(srcXMLFile);

            // Read all data
            cdFrameCt = src.getElementsByTagName("frame_ct").item(0).getTextContent();
            // getElementsByTagName searches the whole document in document order. item(0)
            // therefore takes the first element with that name wherever it is nested, and any
            // later elements with the same name are not read.
            cdAudChannels = src.getElementsByTagName("aud_channels").item(0).getTextContent();
            cdProduct = src.getElementsByTagName("product").item(0).getTextContent();
            cdVidFmt = src.getElementsByTagName("vid_fmt").item(0).getTextContent();
            cdLastStartTC = src.getElementsByTagName("start_tc").item(0).getTextContent();
            cdReel = src.getElementsByTagName("reel").item(0).getTextContent();
            cdScene = src.getElementsByTagName("scene").item(0).getTextContent();
            cdTake = src.getElementsByTagName("take").item(0).getTextContent();
            cdCamera = src.getElementsByTagName("camera").item(0).getTextContent();
            cdProject = src.getElementsByTagName("project").item(0).getTextContent();
            cdShootDay = src.getElementsByTagName("shooting_day").item(0).getTextContent();
            // The tag is looked up twice: once for the count and once for its text.
            if (src.getElementsByTagName("shot_angle").getLength() != 0) {
                cdShotAngle = src.getElementsByTagName("shot_angle").item(0).getTextContent();
                hasAngle = true;
            } else {
                hasAngle = false;
            }
            cdInputRate = src.getElementsByTagName("input_rate").item(0).getTextContent();

            // A clipdata element anywhere turns on reading of in1 to out5, mark1 to mark10, good
            // and lognote. These tags are looked up across the whole document, not only inside
            // clipdata, and each one is then required.
            if (src.getElementsByTagName("clipdata").getLength() != 0) {

                cdIn[0] = src.getElementsByTagName("in1").item(0).getTextContent();
                cdOut[0] = src.getElementsByTagName("out1").item(0).getTextContent();
                cdIn[1] = src.getElementsByTagName("in2").item(0).getTextContent();
                cdOut[1] = src.getElementsByTagName("out2").item(0).getTextContent();
                cdIn[2] = src.getElementsByTagName("in3").item(0).getTextContent();
                cdOut[2] = src.getElementsByTagName("out3").item(0).getTextContent();
                cdIn[3] = src.getElementsByTagName("in4").item(0).getTextContent();
                cdOut[3] = src.getElementsByTagName("out4").item(0).getTextContent();
                cdIn[4] = src.getElementsByTagName("in5").item(0).getTextContent();
                cdOut[4] = src.getElementsByTagName("out5").item(0).getTextContent();

                cdMark[0] = src.getElementsByTagName("mark1").item(0).getTextContent();
                cdMark[1] = src.getElementsByTagName("mark2").item(0).getTextContent();
                cdMark[2] = src.getElementsByTagName("mark3").item(0).getTextContent();
                cdMark[3] = src.getElementsByTagName("mark4").item(0).getTextContent();
                cdMark[4] = src.getElementsByTagName("mark5").item(0).getTextContent();
                cdMark[5] = src.getElementsByTagName("mark6").item(0).getTextContent();
                cdMark[6] = src.getElementsByTagName("mark7").item(0).getTextContent();
                cdMark[7] = src.getElementsByTagName("mark8").item(0).getTextContent();
                cdMark[8] = src.getElementsByTagName("mark9").item(0).getTextContent();
                cdMark[9] = src.getElementsByTagName("mark10").item(0).getTextContent();
                cdGood = src.getElementsByTagName("good").item(0).getTextContent();
                cdLognote = src.getElementsByTagName("lognote").item(0).getTextContent();

                // This is set only after every clip-data tag was read. A missing tag throws first,
                // which leaves hasClipdata at its value from the previous read and returns 1.
                hasClipdata = true;
            } else {
                hasClipdata = false;
            }


        } catch (Exception ex) {
            // Parser setup, I/O and missing-tag failures all come back as the same code 1; the
            // exception itself is not passed on.
            return 1;
        }

        return 0;
    }

    /**
     * Writes a tab-delimited .ale file named from clipName into destXMLPath, followed in the same
     * file by the xmeml from writeFcp7Xml. Returns 1 when the source is missing or unreadable, 2
     * when the destination cannot be opened, and otherwise 0. Mov_Name, Start_TC and Frame_Ct are
     * parallel, one entry per movie in playback order. Start_TC and Frame_Ct need at least as many
     * entries as Mov_Name, and Mov_Name at least one. Exceptions thrown while writing, such as
     * NumberFormatException from a clip-data value, are not caught here.
     */
    public int convertAvidALE(String srcXMLPath,
                              String destXMLPath,
                              String srcMovPath,
                              String[] Mov_Name,
                              String[] Start_TC,
                              int[] Frame_Ct) {

        // Kept as text because it is written straight into the ntsc elements as TRUE or FALSE.
        String fcpNtsc = "FALSE";
        int fcpTimebase = 0;
        boolean highRate = false;
        String ColumnStr = "";
        String DataStr = "";

        PrintStream dest;
        File srcXMLFile = new File(srcXMLPath);
        // A missing source file gets the same code 1 as a file that fails to parse.
        if (srcXMLFile.exists() == false) {
            return 1;
        }

        int ret = readOdysseyXML(srcXMLFile);
        if (ret == 1) {
            return ret;
        }

        // Get the file name without extension of the source file
        String clipName = srcXMLFile.getName();
        // The source name must contain a dot: lastIndexOf returns -1 otherwise, and substring
        // throws StringIndexOutOfBoundsException. For example, "A001 C002.xml" gives clipName
        // "A001 C002"; its spaces are kept here and escaped as %20 later.
        clipName = clipName.substring(0, clipName.lastIndexOf("."));

        File destALEFile = new File(destXMLPath, clipName + "_Avid.ale");
        try {
            // PrintStream(File) creates the file or truncates an existing one of the same name, so
            // an earlier output for this clip is overwritten.
            dest = new PrintStream(destALEFile);
        } catch (FileNotFoundException ex) {
            // The destination folder is missing or the file cannot be opened for writing.
            return 2;
        }


        // Heading section: one key and its value per line, separated by the tab that FIELD_DELIM
        // declares. The Column and Data lines below use the same tab separator.
        dest.println("Heading");
        dest.println("FIELD_DELIM\tTABS");
        dest.println("VIDEO_FORMAT\t?");
        dest.println("FILM_FORMAT\t?,?");
        dest.println("AUDIO_FORMAT\t48khz");

        // Maps cdInputRate to a whole-number timebase by substring tests in this order, so an
        // earlier pattern wins: first "24", "25" and "30", then the lower-cased 50 and 60 forms,
        // then the NTSC block. For example, "29.97" matches none of the first seven tests, sets
        // fcpNtsc to TRUE and gets timebase 30. Text that matches nothing leaves fcpTimebase at 0.
        if (cdInputRate.contains("24")) {
            fcpTimebase = 24;
        } else if (cdInputRate.contains("25")) {
            fcpTimebase = 25;
        } else if (cdInputRate.contains("30")) {
            fcpTimebase = 30;
        } else if (cdInputRate.toLowerCase().contains("i50")) {
            // highRate is set for i50, p50, p60 and p59. It makes tcToFrame double the timecode
            // frame field before adding the seconds.
            fcpTimebase = 50;
            highRate = true;
        } else if (cdInputRate.toLowerCase().contains("p50")) {
            fcpTimebase = 50;
            highRate = true;
        } else if (cdInputRate.toLowerCase().contains("i60")) {
            fcpTimebase = 60;
        } else if (cdInputRate.toLowerCase().contains("p60")) {
            fcpTimebase = 60;
            highRate = true;
        } else {
            // NTSC cases
            fcpNtsc = "TRUE";
            if (cdInputRate.contains("23")) {
                fcpTimebase = 24;
            } else if (cdInputRate.contains("29")) {
                fcpTimebase = 30;
            } else if (cdInputRate.toLowerCase().contains("i59")) {
                fcpTimebase = 60;
            } else if (cdInputRate.toLowerCase().contains("p59")) {
                fcpTimebase = 60;
                highRate = true;
            }
        }
        // FPS is the last heading line. The same fcpTimebase is later passed to writeFcp7Xml as
        // both the timeline rate and the timecode rate.
        dest.println("FPS\t" + fcpTimebase);

        // Column
        ColumnStr = ColumnStr + "Name";
        // ColumnStr and DataStr grow in step: each column name added to ColumnStr gets its value
        // added to DataStr at the same point, and every entry after the first is preceded by a
        // tab. Adding, removing or reordering a column must change both strings together, or
        // values land under the wrong headings. The Name value is the trimmed project, a comma,
        // then clipName.
        DataStr = DataStr + cdProject.trim() + "," + clipName;

        ColumnStr = ColumnStr + "\tShoot Date";
        DataStr = DataStr + "\t" + cdShootDay.trim();

        ColumnStr = ColumnStr + "\tTape";
        DataStr = DataStr + "\t" + cdReel.trim();

        ColumnStr = ColumnStr + "\tStart";
        // Start is the first movie's timecode string as passed in, neither trimmed nor checked.
        DataStr = DataStr + "\t" + Start_TC[0];

        ColumnStr = ColumnStr + "\tDuration";
        DataStr = DataStr + "\t" + cdCamera.trim();

        ColumnStr = ColumnStr + "\tEnd";
        DataStr = DataStr + "\t" + cdCamera.trim();

        ColumnStr = ColumnStr + "\tScene";
        DataStr = DataStr + "\t" + cdScene.trim();

        ColumnStr = ColumnStr + "\tTake";
        DataStr = DataStr + "\t" + cdTake.trim();

        ColumnStr = ColumnStr + "\tCamera";
        DataStr = DataStr + "\t" + cdCamera.trim();

        ColumnStr = ColumnStr + "\tQt file name";
        DataStr = DataStr + "\t" + "..000.mov";

        ColumnStr = ColumnStr + "\tQt file path";
        DataStr = DataStr + "\t" + "////C..000.mov";

        ColumnStr = ColumnStr + "\tComments";
        DataStr = DataStr + "\t" + "...";

        ColumnStr = ColumnStr + "\tMark IN";
        DataStr = DataStr + "\t" + cdCamera.trim();

        ColumnStr = ColumnStr + "\tMark OUT";
        DataStr = DataStr + "\t" + cdCamera.trim();

        ColumnStr = ColumnStr + "\tIN-OUT";
        DataStr = DataStr + "\t" + cdCamera.trim();

        ColumnStr = ColumnStr + "\tMediapath";
        DataStr = DataStr + "\t" + cdCamera.trim();

        // Blank lines separate the Heading, Column and Data sections. Data holds a single row for
        // the whole clip, however many movie files there are.
        dest.println("");
        dest.println("Column");
        dest.println(ColumnStr);
        dest.println("");
        dest.println("Data");
        dest.println(DataStr);
        dest.println("");

        // The xmeml document goes into the same stream right after the Data row, so one output
        // file carries both parts. movieFiles builds the movie paths from clipName, srcMovPath and
        // Mov_Name.
        writeFcp7Xml(dest, clipName, movieFiles(clipName, srcMovPath, Mov_Name), Start_TC, Frame_Ct, fcpTimebase, fcpNtsc, fcpTimebase, highRate);
        // Closing flushes the stream and releases the file, and it happens only after both parts
        // are written.
        dest.close();

        // PrintStream does not throw on write errors; it reports them only through checkError. A
        // result of 0 therefore means the destination opened and the writer returned without an
        // exception.
        return 0;
    }

    /**
     * Writes the FCP 7 style XML part, a bin of clips and a sequence, for the movie files. The
     * timeline runs at fcpTimebase with ntsc fcpNtsc; the start timecodes count at tcTimebase.
     * Start_TC and Frame_Ct are parallel to files, in playback order.
     */
    void writeFcp7Xml(PrintStream dest, String clipName, File[] files, String[] Start_TC, int[] Frame_Ct,
                      int fcpTimebase, String fcpNtsc, int tcTimebase, boolean highRate) {
        // Start_Frame and End_Frame give the current file's frame range [Start_Frame, End_Frame)
        // within the whole recording. Clip-data frame numbers are tested against this range and
        // made file-relative by subtracting Start_Frame. With Frame_Ct {100, 200}, file 0 covers
        // frames 0 to 99 and file 1 covers 100 to 299.
        int Start_Frame = 0;
        int End_Frame = 0;
        int iloop;
        // Filled in the bin loop and read again in the sequence loop and for the sequence
        // timecode, so the bin loop must run first.
        String[] tcFormat = new String[files.length];

        // An XML comment block carrying the generation time; Date.toString prints it in the
        // default time zone.
        dest.println("<!--");
        dest.println("	Convergent Design's Odyssey 7/7Q .XML to FCP 7 .XML (v1.0)");
        Date dt = new Date();
        dest.println("		" + dt.toString());
        dest.println("");

        dest.println("-->");
        dest.println("<xmeml version=\"5\">");
        dest.println("<project>");

        dest.println("  <name>" + cdProject.trim() + "</name>");
        dest.println("  <children>");


        // The bin holds one master clip per movie. The sequence after it refers to the same movies
        // through the ids built from movieName.
        dest.println("	<bin>");
        // Create Bin to hold all clips and sequence
        String filename = clipName.replaceAll(" ", "%20");
        dest.println("		<name>" + filename + "</name>");
        dest.println("		<children>");

        for (iloop = 0; iloop < files.length; iloop++) {
            filename = movieName(files[iloop]);
            // Ids are the movie name plus a suffix: V for the video clipitem, A1 and A2 for the
            // audio clipitems, F for the file. Every linkclipref and file reference repeats these
            // strings, so changing the scheme means changing all of them together.
            dest.println("			<clip id=\"" + filename + "\">");
            dest.println("				<updatebehavior>add</updatebehavior>");
            dest.println("				<name>" + filename + "</name>");
            dest.println("				<masterclipid>" + filename + "</masterclipid>");
            dest.println("				<ismasterclip>TRUE</ismasterclip>");
            dest.println("				<logginginfo>");
            dest.println("					<description>" + cdProject.trim() + "</description>");
            dest.println("					<scene>" + cdScene.trim() + "</scene>");
            dest.println("					<shottake>" + cdTake.trim() + "</shottake>");
            // lognote and good exist only in clip data, so files without clipdata get neither
            // element.
            if (hasClipdata) {
                dest.println("					<lognote>" + cdLognote.trim() + "</lognote>");
                String fcpGood;
                if (cdGood.toUpperCase().equals("YES")) {
                    fcpGood = "TRUE";
                } else {
                    fcpGood = "FALSE";
                }
                dest.println("					<good>" + fcpGood + "</good>");
            }
            dest.println("				</logginginfo>");
            dest.println("				<comments>");
            // The shot angle joins mastercomment1 only when the source had a shot_angle element.
            if (hasAngle) {
                dest.println("					<mastercomment1>Camera - " + cdCamera.trim() + ", Shot Angle - " + cdShotAngle.trim() + "</mastercomment1>");
            } else {
                dest.println("					<mastercomment1>Camera - " + cdCamera.trim() + "</mastercomment1>");
            }
            dest.println("					<mastercomment2>Shoot Day - " + cdShootDay.trim() + ", Reel - " + cdReel.trim() + "</mastercomment2>");
            dest.println("					<mastercomment3>Production:, Director:, Cinematographer:, Location:, User: </mastercomment3>");
            dest.println("					<clipcommenta>Fmt - " + cdVidFmt.trim() + ", Product - " + cdProduct.trim() + "</clipcommenta>");
            dest.println("				</comments>");
            dest.println("				<filmdata>");
            dest.println("					<filmslate>");
            dest.println("						<scene>" + cdScene.trim() + "</scene>");
            dest.println("						<take>" + cdTake.trim() + "</take>");
            dest.println("					</filmslate>");
            dest.println("				</filmdata>");

            dest.println("				<duration>" + Frame_Ct[iloop] + "</duration>");
            // Advances this file's range before the in/out and marker tests below, which need its
            // bounds. The order matters: Start_Frame must take the old End_Frame before End_Frame
            // adds this file's count.
            Start_Frame = End_Frame;
            End_Frame += Frame_Ct[iloop];
            dest.println("				<rate>");
            dest.println("					<ntsc>" + fcpNtsc + "</ntsc>");

            dest.println("					<timebase>" + fcpTimebase + "</timebase>");
            dest.println("				</rate>");


            // Pair 1 (cdIn[0], cdOut[0]) becomes the clip's own in and out, and Out_Frame adds 1
            // so the out point is exclusive. An empty in1 skips this step. parseInt gets the text
            // untrimmed, so surrounding whitespace throws NumberFormatException.
            if ((hasClipdata == true) && (cdIn[0].trim().length() > 0)) {
                int In_Frame = Integer.parseInt(cdIn[0]);
                int Out_Frame = Integer.parseInt(cdOut[0]) + 1;

                // The outer test keeps pairs that touch this file; the inner branches write
                // file-relative points, with -1 for an end that lies in another file. Trace with
                // Frame_Ct {100, 200}, in1 50 and out1 149 (Out_Frame 150): file 0 gets in 50 and
                // out -1, and file 1 gets in -1 and out 50. A pair that starts before this file
                // and ends after it matches no inner branch and writes neither element.
                if (((In_Frame < End_Frame) || (Out_Frame <= End_Frame)) && ((In_Frame >= Start_Frame) || (Out_Frame > Start_Frame))) {
                    if (In_Frame >= Start_Frame && Out_Frame <= End_Frame) {
                        dest.println("				<in>" + (In_Frame - Start_Frame) + "</in>");
                        dest.println("				<out>" + (Out_Frame - Start_Frame) + "</out>");

                    } else if (In_Frame < Start_Frame && Out_Frame <= End_Frame) {
                        dest.println("				<in>-1</in>");
                        dest.println("				<out>" + (Out_Frame - Start_Frame) + "</out>");
                    } else if (In_Frame >= Start_Frame && Out_Frame > End_Frame) {
                        dest.println("				<in>" + (In_Frame - Start_Frame) + "</in>");
                        dest.println("				<out>-1</out>");
                    }
                }
            }
            // In its own master clip, the video clipitem plays the whole file, from 0 to its frame
            // count.
            dest.println("				<media>");
            dest.println("					<video>");
            dest.println("						<track>");
            dest.println("							<clipitem id=\"" + filename + "V\">");
            dest.println("								<name>" + filename + "</name>");
            dest.println("								<duration>" + Frame_Ct[iloop] + "</duration>");
            dest.println("								<in>0</in>");
            dest.println("								<out>" + Frame_Ct[iloop] + "</out>");
            dest.println("								<start>0</start>");
            dest.println("								<end>" + Frame_Ct[iloop] + "</end>");
            dest.println("								<pixelaspectratio>Square</pixelaspectratio>");
            dest.println("								<anamorphic>FALSE</anamorphic>");
            // The file element is defined here in full; the audio clipitems below refer to it by
            // the same id with an empty element.
            dest.println("								<file id=\"" + filename + "F\">");
            dest.println("									<name>" + filename + ".mov</name>");
            // replaceAll also escapes spaces that come from the folder; filename was escaped
            // already.
            dest.println("									<pathurl>file://localhost" + files[iloop].getAbsolutePath().replaceAll(" ", "%20") + "</pathurl>");
            dest.println("									<duration>" + Frame_Ct[iloop] + "</duration>");
            dest.println("									<timecode>");
            // The timecode string goes out as given; the frame element below carries its count
            // from tcToFrame.
            dest.println("										<string>" + Start_TC[iloop] + "</string>");

            // Get TC
            int fcpTcFrame = tcToFrame(Start_TC[iloop], tcTimebase, highRate);
            // DF when the timecode holds ';' or '.', otherwise NDF; the value is kept per file for
            // the sequence pass.
            tcFormat[iloop] = isDropFrame(Start_TC[iloop]) ? "DF" : "NDF";

            dest.println("										<frame>" + fcpTcFrame + "</frame>");
            dest.println("										<reel>");
            dest.println("											<name>" + cdReel.trim() + "</name>");
            dest.println("										</reel>");
            dest.println("										<displayformat>" + tcFormat[iloop] + "</displayformat>");
            dest.println("										<source>source</source>");
            dest.println("									</timecode>");
            dest.println("									<media>");
            dest.println("										<video>");
            dest.println("											<duration>" + Frame_Ct[iloop] + "</duration>");
            dest.println("											<samplecharacteristics>");
            // Frame size comes from a substring test on cdVidFmt, and the first match wins. With
            // no match, samplecharacteristics is written without width and height.
            if (cdVidFmt.contains("720")) {
                dest.println("												<width>1280</width>");
                dest.println("												<height>720</height>");
            } else if (cdVidFmt.contains("1080")) {
                dest.println("												<width>1920</width>");
                dest.println("												<height>1080</height>");
            } else if (cdVidFmt.toUpperCase().contains("4K")) {
                dest.println("												<width>4096</width>");
                dest.println("												<height>2160</height>");
            } else if (cdVidFmt.toUpperCase().contains("UHD")) {
                dest.println("												<width>3840</width>");
                dest.println("												<height>2160</height>");
            }
            dest.println("											</samplecharacteristics>");
            dest.println("										</video>");
            dest.println("										<audio>");
            dest.println("											<samplecharacteristics>");
            // Audio characteristics are fixed at 48000 Hz, depth 32 and stereo layout. Only
            // channelcount comes from the clip data, written untrimmed.
            dest.println("												<samplerate>48000</samplerate>");
            dest.println("												<depth>32</depth>");
            dest.println("											</samplecharacteristics>");
            dest.println("											<layout>stereo</layout>");
            dest.println("											<channelcount>" + cdAudChannels + "</channelcount>");
            dest.println("										</audio>");
            dest.println("									</media>");
            dest.println("								</file>");
            dest.println("								<sourcetrack>");
            dest.println("									<mediatype>video</mediatype>");
            dest.println("								</sourcetrack>");
            // The video clipitem links to itself and to both audio clipitems, so the three move as
            // one group.
            dest.println("								<link>");
            dest.println("									<linkclipref>" + filename + "V</linkclipref>");
            dest.println("									<mediatype>video</mediatype>");
            dest.println("									<trackindex>1</trackindex>");
            dest.println("									<clipindex>1</clipindex>");
            dest.println("								</link>");

            // Two audio links are written, a fixed count that does not depend on cdAudChannels.
            for (int iaudio = 1; iaudio < 3; iaudio++) {
                dest.println("								<link>");
                dest.println("									<linkclipref>" + filename + "A" + iaudio + "</linkclipref>");
                dest.println("									<mediatype>audio</mediatype>");
                dest.println("									<trackindex>" + iaudio + "</trackindex>");
                dest.println("									<clipindex>1</clipindex>");
                dest.println("									<groupindex>1</groupindex>");
                dest.println("								</link>");
            }
            dest.println("							</clipitem>");
            dest.println("						</track>");
            dest.println("					</video>");
            dest.println("					<audio>");
            // One audio track per source channel index 1 and 2. Each clipitem takes source track
            // itrack from the file with id F and carries the same three links as the video.
            for (int itrack = 1; itrack < 3; itrack++) {
                dest.println("						<track>");
                dest.println("							<clipitem id=\"" + filename + "A" + itrack + "\">");
                dest.println("								<name>" + filename + "</name>");

                dest.println("								<subframeoffset>0</subframeoffset>");
                dest.println("								<file id=\"" + filename + "F\"/>");
                dest.println("								<sourcetrack>");
                dest.println("									<mediatype>audio</mediatype>");
                dest.println("									<trackindex>" + itrack + "</trackindex>");
                dest.println("								</sourcetrack>");
                dest.println("								<link>");
                dest.println("									<linkclipref>" + filename + "V</linkclipref>");
                dest.println("									<mediatype>video</mediatype>");
                dest.println("									<trackindex>1</trackindex>");
                dest.println("									<clipindex>1</clipindex>");
                dest.println("								</link>");

                for (int iaudio = 1; iaudio < 3; iaudio++) {
                    dest.println("								<link>");
                    dest.println("									<linkclipref>" + filename + "A" + iaudio + "</linkclipref>");
                    dest.println("									<mediatype>audio</mediatype>");
                    dest.println("									<trackindex>" + iaudio + "</trackindex>");
                    dest.println("									<clipindex>1</clipindex>");
                    dest.println("									<groupindex>1</groupindex>");
                    dest.println("								</link>");
                }
                dest.println("							</clipitem>");
                dest.println("						</track>");
            }
            dest.println("					</audio>");
            dest.println("				</media>");

            if (hasClipdata == true) {
                // Marks 1 to 10 whose frame lies in this file's range become red markers at the
                // file-relative frame. With Frame_Ct {100, 200}, mark 150 lands in file 1 at in
                // 50. An empty mark is skipped, but "0" is not empty and lands at frame 0 of the
                // first file.
                for (int index = 0; index < cdMark.length; index++) {
                    if (cdMark[index].trim().length() > 0) {
                        int Mark_Frame = Integer.parseInt(cdMark[index]);
                        if (Mark_Frame >= Start_Frame && Mark_Frame < End_Frame) {
                            int mark_num = index + 1;
                            dest.println("				<marker>");
                            dest.println("					<name>Marker " + mark_num + "</name>");
                            dest.println("					<color>");
                            dest.println("						<alpha>0</alpha>");
                            dest.println("						<red>255</red>");
                            dest.println("						<green>0</green>");
                            dest.println("						<blue>0</blue>");
                            dest.println("					</color>");
                            dest.println("					<in>" + (Mark_Frame - Start_Frame) + "</in>");
                            dest.println("					<out>-1</out>");
                            dest.println("				</marker>");
                        }
                    }
                }

                // This loop starts at index 1 because pair 1 already set the clip's in and out.
                // Pairs 2 to 5 become yellow single-frame markers named In n and Out n, and their
                // out values are not incremented. An empty in value skips its out value as well.
                for (int index = 1; index < cdIn.length; index++) {
                    if (cdIn[index].trim().length() > 0) {
                        int in_out_num = index + 1;
                        int In_Frame = Integer.parseInt(cdIn[index]);
                        if (In_Frame >= Start_Frame && In_Frame < End_Frame) {
                            dest.println("				<marker>");
                            dest.println("					<name>In " + in_out_num + "</name>");
                            dest.println("					<color>");
                            dest.println("						<alpha>0</alpha>");
                            dest.println("						<red>255</red>");
                            dest.println("						<green>255</green>");
                            dest.println("						<blue>0</blue>");
                            dest.println("					</color>");
                            dest.println("					<in>" + (In_Frame - Start_Frame) + "</in>");
                            dest.println("					<out>-1</out>");
                            dest.println("				</marker>");
                        }
                        // The out value is parsed only when its in value is set; an empty out with
                        // a set in throws NumberFormatException.
                        int Out_Frame = Integer.parseInt(cdOut[index]);
                        if (Out_Frame >= Start_Frame && Out_Frame < End_Frame) {
                            dest.println("				<marker>");
                            dest.println("					<name>Out " + in_out_num + "</name>");
                            dest.println("					<color>");
                            dest.println("						<alpha>0</alpha>");
                            dest.println("						<red>255</red>");
                            dest.println("						<green>255</green>");
                            dest.println("						<blue>0</blue>");
                            dest.println("					</color>");
                            dest.println("					<in>" + (Out_Frame - Start_Frame) + "</in>");
                            dest.println("					<out>-1</out>");
                            dest.println("				</marker>");
                        }
                    }
                }
            }
            dest.println("			</clip>");
        }

        dest.println("		</children>");
        dest.println("	</bin>");

        dest.println("");

        // The sequence puts every movie on one timeline, with the same spaces-as-%20 name as the
        // bin.
        String seqname = clipName.replaceAll(" ", "%20");
        // Begin Sequence
        dest.println("	<sequence id =\"" + seqname + "S\">");
        dest.println("		<name>" + seqname + "</name>");
        dest.println("		<updatebehavior>add</updatebehavior>");
        dest.println("		<logginginfo>");
        dest.println("			<description>" + cdProject.trim() + "</description>");
        dest.println("			<scene>" + cdScene.trim() + "</scene>");
        dest.println("			<shottake>" + cdTake.trim() + "</shottake>");
        if (hasClipdata) {
            dest.println("			<lognote>" + cdLognote.trim() + "</lognote>");
            String fcpGood;
            if (cdGood.toUpperCase().equals("YES")) {
                fcpGood = "TRUE";
            } else {
                fcpGood = "FALSE";
            }
            dest.println("			<good>" + fcpGood + "</good>");
        }
        dest.println("		</logginginfo>");
        dest.println("		<comments>");
        if (hasAngle) {
            dest.println("		<mastercomment1>Camera - " + cdCamera.trim() + ", Shot Angle - " + cdShotAngle.trim() + "</mastercomment1>");
        } else {
            dest.println("			<mastercomment1>Camera - " + cdCamera.trim() + "</mastercomment1>");
        }
        dest.println("			<mastercomment2>Shoot Day - " + cdShootDay.trim() + ", Reel - " + cdReel.trim() + "</mastercomment2>");
        dest.println("			<mastercomment3>Production:, Director:, Cinematographer:, Location:, User: </mastercomment3>");
        dest.println("			<clipcommenta>Fmt - " + cdVidFmt.trim() + ", Product - " + cdProduct.trim() + "</clipcommenta>");
        dest.println("		</comments>");
        dest.println("		<filmdata>");
        dest.println("			<filmslate>");
        dest.println("				<scene>" + cdScene.trim() + "</scene>");
        dest.println("				<take>" + cdTake.trim() + "</take>");
        dest.println("			</filmslate>");
        dest.println("		</filmdata>");
        // After the bin loop End_Frame holds the total frame count of all files, for example 300
        // with Frame_Ct {100, 200}.
        dest.println("		<duration>" + End_Frame + "</duration>");
        dest.println("		<rate>");
        dest.println("			<ntsc>" + fcpNtsc + "</ntsc>");
        dest.println("			<timebase>" + fcpTimebase + "</timebase>");
        dest.println("		</rate>");
        dest.println("		<timecode>");
        // The sequence timecode takes the first file's Start_TC and tcFormat[0]. With no files,
        // tcFormat[0] throws ArrayIndexOutOfBoundsException.
        dest.println("			<string>" + Start_TC[0] + "</string>");
        dest.println("			<displayformat>" + tcFormat[0] + "</displayformat>");
        dest.println("		</timecode>");
        // The sequence in/out are pair 1 as absolute frames, with out plus 1 as in the bin; both
        // stay -1 when there is no in1.
        int In_Frame = -1;
        int Out_Frame = -1;
        if ((hasClipdata == true) && (cdIn[0].trim().length() > 0)) {
            In_Frame = Integer.parseInt(cdIn[0]);
            Out_Frame = Integer.parseInt(cdOut[0]) + 1;
        }
        dest.println("		<in>" + In_Frame + "</in>");
        dest.println("		<out>" + Out_Frame + "</out>");
        dest.println("		<media>");
        dest.println("			<video>");
        // start and last give each clipitem's place on the timeline, and each clip starts where
        // the previous one ended. With Frame_Ct {100, 200}, clip 0 runs from 0 to 100 and clip 1
        // from 100 to 300.
        int start = 0;
        int last = 0;

        dest.println("				<track>");
        // Reset because End_Frame held the total. The loop rebuilds each file's range so the
        // markers can use it.
        Start_Frame = 0;
        End_Frame = 0;
        for (iloop = 0; iloop < files.length; iloop++) {
            Start_Frame = End_Frame;
            End_Frame += Frame_Ct[iloop];
            filename = movieName(files[iloop]);
            start = last;
            last += Frame_Ct[iloop];
            // The video clipitem ids repeat the V ids used in the bin clips.
            dest.println("					<clipitem id =\"" + filename + "V\">");
            dest.println("						<name>" + filename + "</name>");
            dest.println("						<duration>" + Frame_Ct[iloop] + "</duration>");
            dest.println("						<in>0</in>");
            dest.println("						<out>" + Frame_Ct[iloop] + "</out>");
            dest.println("						<start>" + start + "</start>");
            dest.println("						<end>" + last + "</end>");
            dest.println("						<pixelaspectratio>Square</pixelaspectratio>");
            dest.println("						<anamorphic>FALSE</anamorphic>");
            dest.println("						<alphatype>none</alphatype>");
            dest.println("						<logginginfo>");
            dest.println("							<description>" + cdProject.trim() + "</description>");
            dest.println("							<scene>" + cdScene.trim() + "</scene>");
            dest.println("							<shottake>" + cdTake.trim() + "</shottake>");
            if (hasClipdata) {
                dest.println("							<lognote>" + cdLognote.trim() + "</lognote>");
                String fcpGood;
                if (cdGood.toUpperCase().equals("YES")) {
                    fcpGood = "TRUE";
                } else {
                    fcpGood = "FALSE";
                }
                dest.println("							<good>" + fcpGood + "</good>");
            }
            dest.println("						</logginginfo>");
            // The file element is written in full again inside the sequence, with the same F id as
            // in the bin.
            dest.println("						<file id=\"" + filename + "F\">");
            dest.println("							<name>" + filename + ".mov</name>");
            dest.println("							<pathurl>file://localhost" + files[iloop].getAbsolutePath().replaceAll(" ", "%20") + "</pathurl>");
            dest.println("							<duration>" + Frame_Ct[iloop] + "</duration>");
            dest.println("							<timecode>");
            dest.println("								<string>" + Start_TC[iloop] + "</string>");

            // Get TC
            int fcpTcFrame = tcToFrame(Start_TC[iloop], tcTimebase, highRate);

            dest.println("								<frame>" + fcpTcFrame + "</frame>");
            dest.println("								<reel>");
            dest.println("									<name>" + cdReel.trim() + "</name>");
            dest.println("								</reel>");
            dest.println("								<displayformat>" + tcFormat[iloop] + "</displayformat>");
            dest.println("								<source>source</source>");
            dest.println("							</timecode>");
            dest.println("							<media>");
            dest.println("								<video>");
            dest.println("									<duration>" + Frame_Ct[iloop] + "</duration>");
            dest.println("									<samplecharacteristics>");
            if (cdVidFmt.contains("720")) {
                dest.println("										<width>1280</width>");
                dest.println("										<height>720</height>");
            } else if (cdVidFmt.contains("1080")) {
                dest.println("										<width>1920</width>");
                dest.println("										<height>1080</height>");
            } else if (cdVidFmt.toUpperCase().contains("4K")) {
                dest.println("										<width>4096</width>");
                dest.println("										<height>2160</height>");
            } else if (cdVidFmt.toUpperCase().contains("UHD")) {
                dest.println("										<width>3840</width>");
                dest.println("										<height>2160</height>");
            }
            dest.println("									</samplecharacteristics>");
            dest.println("								</video>");
            dest.println("								<audio>");
            dest.println("									<samplecharacteristics>");
            dest.println("										<samplerate>48000</samplerate>");
            dest.println("										<depth>32</depth>");
            dest.println("									</samplecharacteristics>");
            dest.println("									<layout>stereo</layout>");
            dest.println("									<channelcount>" + cdAudChannels + "</channelcount>");
            dest.println("								</audio>");
            dest.println("							</media>");
            dest.println("						</file>");
            dest.println("						<filmdata>");
            dest.println("							<filmslate>");
            dest.println("								<scene>" + cdScene.trim() + "</scene>");
            dest.println("								<take>" + cdTake.trim() + "</take>");
            dest.println("							</filmslate>");
            dest.println("						</filmdata>");

            // Same marker rules as in the bin, written into the sequence clipitems.
            if (hasClipdata == true) {
                for (int index = 0; index < cdMark.length; index++) {
                    if (cdMark[index].trim().length() > 0) {
                        int Mark_Frame = Integer.parseInt(cdMark[index]);
                        if (Mark_Frame >= Start_Frame && Mark_Frame < End_Frame) {
                            int mark_num = index + 1;
                            dest.println("						<marker>");
                            dest.println("							<name>Marker " + mark_num + "</name>");
                            dest.println("							<color>");
                            dest.println("								<alpha>0</alpha>");
                            dest.println("								<red>255</red>");
                            dest.println("								<green>0</green>");
                            dest.println("								<blue>0</blue>");
                            dest.println("							</color>");
                            dest.println("							<in>" + (Mark_Frame - Start_Frame) + "</in>");
                            dest.println("							<out>-1</out>");
                            dest.println("						</marker>");
                        }
                    }
                }

                for (int index = 1; index < cdIn.length; index++) {
                    if (cdIn[index].trim().length() > 0) {
                        int in_out_num = index + 1;

                        // This reuses In_Frame and Out_Frame; the sequence in and out were already
                        // written above, so overwriting them here changes no output.
                        In_Frame = Integer.parseInt(cdIn[index]);
                        if (In_Frame >= Start_Frame && In_Frame < End_Frame) {
                            dest.println("						<marker>");
                            dest.println("							<name>In " + in_out_num + "</name>");
                            dest.println("							<color>");
                            dest.println("								<alpha>0</alpha>");
                            dest.println("								<red>255</red>");
                            dest.println("								<green>255</green>");
                            dest.println("								<blue>0</blue>");
                            dest.println("							</color>");
                            dest.println("							<in>" + (In_Frame - Start_Frame) + "</in>");
                            dest.println("							<out>-1</out>");
                            dest.println("						</marker>");
                        }
                        Out_Frame = Integer.parseInt(cdOut[index]);
                        if (Out_Frame >= Start_Frame && Out_Frame < End_Frame) {
                            dest.println("						<marker>");
                            dest.println("							<name>Out " + in_out_num + "</name>");
                            dest.println("							<color>");
                            dest.println("								<alpha>0</alpha>");
                            dest.println("								<red>255</red>");
                            dest.println("								<green>255</green>");
                            dest.println("								<blue>0</blue>");
                            dest.println("							</color>");
                            dest.println("							<in>" + (Out_Frame - Start_Frame) + "</in>");
                            dest.println("							<out>-1</out>");
                            dest.println("						</marker>");
                        }
                    }
                }
            }
            dest.println("						<sourcetrack>");
            dest.println("							<mediatype>video</mediatype>");
            dest.println("						</sourcetrack>");
            dest.println("						<link>");
            dest.println("							<linkclipref>" + filename + "V</linkclipref>");
            dest.println("							<mediatype>video</mediatype>");
            dest.println("							<trackindex>1</trackindex>");
            dest.println("							<clipindex>1</clipindex>");
            dest.println("						</link>");
            // Same link set as in the bin: the video clipitem plus audio tracks 1 and 2 in group
            // 1.
            for (int iaudio = 1; iaudio < 3; iaudio++) {
                dest.println("						<link>");
                dest.println("							<linkclipref>" + filename + "A" + iaudio + "</linkclipref>");
                dest.println("							<mediatype>audio</mediatype>");
                dest.println("							<trackindex>" + iaudio + "</trackindex>");
                dest.println("							<clipindex>1</clipindex>");
                dest.println("							<groupindex>1</groupindex>");
                dest.println("						</link>");
            }
            dest.println("					</clipitem>");

        }

        dest.println("				</track>");
        dest.println("			</video>");
        dest.println("			<audio>");


        // Each audio track restarts start and last at 0, so its clipitems line up in time with the
        // video clipitems.
        for (int itrack = 1; itrack < 3; itrack++) {
            start = 0;
            last = 0;
            dest.println("				<track>");
            for (iloop = 0; iloop < files.length; iloop++) {
                filename = movieName(files[iloop]);
                start = last;
                last += Frame_Ct[iloop];
                dest.println("					<clipitem id =\"" + filename + "A" + itrack + "\">");
                dest.println("						<name>" + filename + "</name>");
                dest.println("						<duration>" + Frame_Ct[iloop] + "</duration>");
                dest.println("						<in>0</in>");
                dest.println("						<out>" + Frame_Ct[iloop] + "</out>");
                dest.println("						<start>" + start + "</start>");
                dest.println("						<end>" + last + "</end>");
                // An empty file element that refers by id to the file defined in the video
                // clipitem.
                dest.println("						<file id=\"" + filename + "F\"/>");
                dest.println("						<sourcetrack>");
                dest.println("							<mediatype>audio</mediatype>");
                dest.println("							<trackindex>" + itrack + "</trackindex>");
                dest.println("						</sourcetrack>");
                dest.println("						<link>");
                dest.println("							<linkclipref>" + filename + "V</linkclipref>");
                dest.println("							<mediatype>video</mediatype>");
                dest.println("							<trackindex>1</trackindex>");
                dest.println("							<clipindex>1</clipindex>");
                dest.println("						</link>");
                for (int iaudio = 1; iaudio < 3; iaudio++) {
                    dest.println("						<link>");
                    dest.println("							<linkclipref>" + filename + "A" + iaudio + "</linkclipref>");
                    dest.println("							<mediatype>audio</mediatype>");
                    dest.println("							<trackindex>" + iaudio + "</trackindex>");
                    dest.println("							<clipindex>1</clipindex>");
                    dest.println("							<groupindex>1</groupindex>");
                    dest.println("						</link>");
                }
                dest.println("					</clipitem>");
            }
            dest.println("				</track>");
        }

        dest.println("			</audio>");
        dest.println("		</media>");

        dest.println("	</sequence>");

        dest.println("  </children>");
        dest.println("</project>");

        dest.println("</xmeml>");
    }

    /**
     * Greatest common divisor by counting down from num and returning the first i that divides
     * both, so it can take up to num steps. When num is 0 or negative the loop never runs and the
     * method returns -1. Example: gcd(240240, 24000) returns 240.
     */
    private long gcd(long num, long dem) {
        for (long i = num; i > 0; i--)
            if ((num % i == 0) && (dem % i == 0))
                return i;
        return -1;
    }

    /**
     * The movie of each entry in srcMovPath: clipName, with spaces as %20, then "_" and Mov_Name
     * unless that is empty, then ".mov".
     */
    private static File[] movieFiles(String clipName, String srcMovPath, String[] Mov_Name) {
        // One File per Mov_Name entry, so its length sets how many movies every writer loop
        // covers. Example: clipName "A001 C002" with Mov_Name {"", "002"} gives A001%20C002.mov
        // and A001%20C002_002.mov under srcMovPath. Only paths are built; nothing checks that the
        // movies exist.
        File[] files = new File[Mov_Name.length];
        for (int iloop = 0; iloop < Mov_Name.length; iloop++) {
            // The escape goes into the name used on disk, so the movies are looked up with a
            // literal %20 in their file names.
            String filename = clipName.replaceAll(" ", "%20");
            if (Mov_Name[iloop].length() > 0) {
                filename += "_" + Mov_Name[iloop];
            }
            files[iloop] = new File(srcMovPath, filename + ".mov");
        }
        return files;
    }

    /**
     * The clip name of a movie: its file name without the extension, with spaces as %20.
     */
    static String movieName(File file) {
        String filename = file.getName().replaceAll(" ", "%20");
        int pos = filename.lastIndexOf('.');
        // pos > 0 keeps a name whose only dot is its first character, such as ".mov", whole. For
        // names built by movieFiles, the result is the escaped clipName plus any _suffix.
        return (pos > 0) ? filename.substring(0, pos) : filename;
    }

    /**
     * A semicolon or a period anywhere in the string marks drop frame: "01:00:00;00" counts as DF
     * and "01:00:00:00" as NDF. The writers use the result both for the DF/NDF display format and,
     * through tcToFrame, for the frame correction.
     */
    static boolean isDropFrame(String tc) {
        return tc.contains(";") || tc.contains(".");
    }

    /**
     * Frame number of the timecode "HH:MM:SS:FF" counted at timebase, less the labels that drop
     * frame skips. With highRate set, the timecode frame field is counted at half of timebase, so
     * it is doubled before the seconds are added. Example at p50: "00:00:01:12" gives 24 + 50 = 74.
     */
    static int tcToFrame(String tc, int timebase, boolean highRate) {
        // Fields are read at fixed positions, so the timecode needs two-digit fields and at least
        // 11 characters, or substring and parseInt throw. The separator characters at positions 2,
        // 5 and 8 are never checked, which lets ':', ';' and '.' all work.
        int tcHr = Integer.parseInt(tc.substring(0, 2));
        int tcMin = Integer.parseInt(tc.substring(3, 5));
        // tcSec is the total number of whole seconds: the seconds field plus minutes and hours
        // converted to seconds.
        int tcSec = Integer.parseInt(tc.substring(6, 8)) + (tcMin + tcHr * 60) * 60;
        int tcFrame = Integer.parseInt(tc.substring(9, 11));

        if (highRate == true) {
            tcFrame = tcFrame * 2;
        }
        // Frame count: the frame field plus the total seconds times timebase.
        tcFrame = tcFrame + tcSec * timebase;

        if (isDropFrame(tc)) {
            // Drop frame correction: 2 frame numbers a minute at 30, 4 at 60, none each tenth minute
            int drop = timebase / 15;
            tcFrame = tcFrame - (tcHr * 54 * drop);
            tcFrame = tcFrame - ((tcMin / 10) * 9 * drop);
            tcFrame = tcFrame - ((tcMin % 10) * drop);
        }
        return tcFrame;
    }


    /**
     * Same flow and return codes as convertAvidALE, except that it writes an .fcpxml file named
     * from clipName through writeFcp10Xml. When the destination cannot be opened, it prints the
     * stack trace before returning 2.
     */
    public int convertFcp10Xml(String srcXMLPath,
                               String destXMLPath,
                               String srcMovPath,
                               String[] Mov_Name,
                               String[] Start_TC,
                               int[] Frame_Ct) {

        PrintStream dest;
        File srcXMLFile = new File(srcXMLPath);
        if (srcXMLFile.exists() == false) {
            return 1;
        }

        int ret = readOdysseyXML(srcXMLFile);
        if (ret == 1) {
            return ret;
        }

        // Get the file name without extension of the source file
        String clipName = srcXMLFile.getName();
        // As in convertAvidALE, the source name must contain a dot, and the text before the last
        // dot becomes clipName.
        clipName = clipName.substring(0, clipName.lastIndexOf("."));

        File destXMLFile = new File(destXMLPath, clipName + "_FCPX.fcpxml");
        try {
            dest = new PrintStream(destXMLFile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return 2;
        }

        // Null projectRate and sourceRate make writeFcp10Xml derive every rate from the source's
        // vid_fmt.
        writeFcp10Xml(dest, clipName, movieFiles(clipName, srcMovPath, Mov_Name), Start_TC, Frame_Ct, null, null);
        dest.close();

        return 0;
    }

    /**
     * Writes the FCP X XML for the movie files: one format, one asset
     * per file, and a project whose sequence spine holds one clip per file in playback order. The
     * frame rate comes from the clip XML's vid_fmt unless projectRate, such as "23.98" or
     * "25.00", gives the rate of the movies; the start timecodes then count at sourceRate.
     */
    void writeFcp10Xml(PrintStream dest, String clipName, File[] files, String[] Start_TC, int[] Frame_Ct,
                       String projectRate, String sourceRate) {
        // Same meaning as in writeFcp7Xml: the current file's frame range within the whole
        // recording, used to place clip-data frame numbers.
        int Start_Frame = 0;
        int End_Frame = 0;

        // Frame size comes from cdVidFmt, and the first match wins. interlaced is detected only
        // for 1080 formats containing a lowercase i. With no match, width and height stay 0 in the
        // format element.
        boolean interlaced = false;
        int width = 0;
        int height = 0;
        if (cdVidFmt.contains("720")) {
            width = 1280;
            height = 720;
        } else if (cdVidFmt.contains("1080")) {
            width = 1920;
            height = 1080;
            if (cdVidFmt.contains("i")) {
                interlaced = true;
            }
        } else if (cdVidFmt.toUpperCase().contains("4K")) {
            width = 4096;
            height = 2160;
        } else if (cdVidFmt.toUpperCase().contains("UHD")) {
            width = 3840;
            height = 2160;
        }

        String ffVidFmt;
        int timebase;   // To convert from TC
        int aFps;   // Used to determine rational timbase. Numerator
        int bFps;   // Used to determine rational timbase. Denominator
        int aFpsMult; // Use with aFps to multiply for standardized presentation (Use for duration)
        int bFpsMult; // Use with bFps to multiply for standardized presentation (Use for duration)
        boolean highRate;
        // Rate choice by substring of cdVidFmt in this order: 23, 24, 25, 29, 30, 50, 59, then 60p
        // as the default. The format's frame duration is aFpsMult/bFpsMult seconds, for example
        // 1001/24000 for 23.98 and 100/2400 for 24. For 50 and 59.94 progressive, timebase is half
        // the frame rate and highRate doubles the timecode frame field in tcToFrame.
        if (cdVidFmt.contains("23")) {
            timebase = 24;
            aFps = 1001;
            bFps = 24000;
            aFpsMult = 1001;
            bFpsMult = 24000;
            ffVidFmt = "FFVideoFormat1080p2398";
            highRate = false;
        } else if (cdVidFmt.contains("24")) {
            // For whole rates aFps/bFps hold the reduced fraction 1/24, used for asset start and
            // duration. The ×100 pair, 100/2400, expresses the same frame length for sequence and
            // clip times.
            timebase = 24;
            aFps = 1;
            bFps = 24;
            aFpsMult = 100;
            bFpsMult = 2400;
            highRate = false;
            ffVidFmt = "FFVideoFormat1080p24";
        } else if (cdVidFmt.contains("25")) {
            timebase = 25;
            aFps = 1;
            bFps = 25;
            aFpsMult = 100;
            bFpsMult = 2500;
            highRate = false;
            ffVidFmt = "FFVideoFormat1080p25";
        } else if (cdVidFmt.contains("29")) {
            timebase = 30;
            aFps = 1001;
            bFps = 30000;
            aFpsMult = 1001;
            bFpsMult = 30000;
            highRate = false;
            ffVidFmt = "FFVideoFormat1080p2997";
        } else if (cdVidFmt.contains("30")) {
            timebase = 30;
            aFps = 1;
            bFps = 30;
            aFpsMult = 100;
            bFpsMult = 3000;
            highRate = false;
            ffVidFmt = "FFVideoFormat1080p30";
        } else if (cdVidFmt.contains("50")) {
            timebase = 25;
            aFps = 1;
            bFps = 50;
            aFpsMult = 100;
            bFpsMult = 5000;
            highRate = true;

            // 720 formats stay at 1/50 s frames. 1080 interlaced 50 switches to 1/25 s frames with
            // highRate off, so its timecodes count 25 frames a second.
            if (height == 720) {
                ffVidFmt = "FFVideoFormat720p50";
            } else {
                if (interlaced) {
                    bFps = 25;
                    bFpsMult = 2500;
                    highRate = false;
                    ffVidFmt = "FFVideoFormat1080i50";
                } else {
                    ffVidFmt = "FFVideoFormat1080p50";
                }
            }
        } else if (cdVidFmt.contains("59")) {
            timebase = 30;
            aFps = 1001;
            bFps = 60000;
            aFpsMult = 1001;
            bFpsMult = 60000;
            highRate = true;

            if (height == 720) {
                ffVidFmt = "FFVideoFormat720p5994";
            } else {
                if (interlaced) {
                    bFps = 30000;
                    bFpsMult = 30000;
                    highRate = false;
                    ffVidFmt = "FFVideoFormat1080i5994";
                } else {
                    ffVidFmt = "FFVideoFormat1080p5994";
                }
            }
        } else {
            timebase = 30;
            aFps = 1;
            bFps = 60;
            aFpsMult = 100;
            bFpsMult = 6000;
            highRate = true;

            if (height == 720) {
                ffVidFmt = "FFVideoFormat720p60";
            } else {
                ffVidFmt = "FFVideoFormat1080p60";
            }
        }
        // Example: projectRate "23.98" rounds to 24 and is not whole, giving frames of 1001/24000
        // s; "25.00" is whole and gives 100/2500 s. A comma also works as the decimal mark.
        // sourceRate is parsed unconditionally in this block, so it must be given whenever
        // projectRate is.
        if (null != projectRate) {
            // Whole rates take 100/(timebase*100)s frames, the others 1001/(timebase*1000)s.
            double rate = Double.parseDouble(projectRate.replace(',', '.'));
            int projectTimebase = (int) Math.round(rate);
            // The 0.005 tolerance counts "25.00" as whole and "29.97" as fractional.
            boolean whole = Math.abs(rate - projectTimebase) < 0.005;
            aFps = aFpsMult = whole ? 100 : 1001;
            bFps = bFpsMult = projectTimebase * (whole ? 100 : 1000);
            timebase = (int) Math.round(Double.parseDouble(sourceRate.replace(',', '.')));
            highRate = false;
            // Example: height 1080, progressive, "25.00" gives FFVideoFormat1080p25 after ".00" is
            // removed, and "23.98" gives FFVideoFormat1080p2398.
            ffVidFmt = "FFVideoFormat" + height + (interlaced ? "i" : "p") + projectRate.replace(',', '.').replace(".00", "").replace(".", "");
        }

        int iloop = 0;
        int index = 0;

        // Get TC, Duration, and Audio Start Sample
        String[] tcFormat = new String[files.length];
        // start is written over bFps and startMult over bFpsMult. duration is reduced by the gcd
        // and written over durationbFps. audStart and audDuration count 48 kHz samples.
        long[] startTcFrame = new long[files.length];
        long[] start = new long[files.length];
        long[] startMult = new long[files.length];
        long[] duration = new long[files.length];
        long[] durationbFps = new long[files.length];
        long[] durationMult = new long[files.length];
        long[] audStart = new long[files.length];
        long[] audDuration = new long[files.length];

        for (iloop = 0; iloop < files.length; iloop++) {
            // Example at 23.98 with Start_TC "01:00:00:00": startTcFrame is 86400, and start and
            // startMult are both 86,486,400, which is 3603.6 s over 24000.
            startTcFrame[iloop] = tcToFrame(Start_TC[iloop], timebase, highRate);
            tcFormat[iloop] = isDropFrame(Start_TC[iloop]) ? "DF" : "NDF";

            start[iloop] = startTcFrame[iloop] * aFps;
            startMult[iloop] = startTcFrame[iloop] * aFpsMult;
            // Example: Frame_Ct 240 at 23.98 gives 240,240/24000. Dividing both by the gcd of 240
            // gives 1001/100 s, which is 10.01 s.
            duration[iloop] = Frame_Ct[iloop] * aFps;
            durationbFps[iloop] = bFps;

            // duration and durationbFps are divided by the same factor, which keeps their ratio. A
            // result of -1, from a Frame_Ct of 0 or less, leaves both unreduced.
            long retGCD = gcd(duration[iloop], durationbFps[iloop]);
            if (retGCD != -1) {
                duration[iloop] /= retGCD;
                durationbFps[iloop] /= retGCD;
            }

            durationMult[iloop] = Frame_Ct[iloop] * aFpsMult;
            // Cannot fractionalize. Need to add 1 if remainder
            audStart[iloop] = (startMult[iloop] * 48000) / bFpsMult;
            // Worked example: 86,486,400 × 48000 / 24000 = 172,972,800 samples with no remainder,
            // so nothing is added. A nonzero remainder rounds the start up to the next whole
            // sample.
            if (((startMult[iloop] * 48000) % bFpsMult) != 0) {
                audStart[iloop] += 1;
            }
            // The duration is truncated, not rounded: 240 frames at 23.98 give 240,240 × 48000 /
            // 24000 = 480,480 samples.
            audDuration[iloop] = (durationMult[iloop] * 48000) / bFpsMult;
        }

        // Parsed before any output, so a non-numeric channel count throws NumberFormatException
        // before the header is written.
        int audChans = Integer.parseInt(cdAudChannels);

        dest.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        dest.println("<!DOCTYPE fcpxml>");
        dest.println("<fcpxml version=\"1.2\">");

        dest.println("<!--");
        dest.println("");
        dest.println("	Convergent Design's Odyssey 7/7Q .XML to FCP X .FCPXML (v1.0)");
        Date dt = new Date();
        dest.println("		" + dt.toString());
        dest.println("");

        dest.println("-->");
        dest.println("	<project name=\"" + cdProject.trim() + "\">");
        dest.println("		<resources>");

        // The format id is clipName plus r1, and every clip and the sequence refer to it. Its
        // frameDuration uses the ×Mult pair, for example 1001/24000s.
        dest.println("			<format id=\"" + clipName + "r1\" name=\"" + ffVidFmt + "\" frameDuration=\"" + aFpsMult + "/" + bFpsMult + "s\" width=\"" + width + "\" height=\"" + height + "\"/>");

        // Asset
        for (iloop = 0; iloop < files.length; iloop++) {
            String filename = movieName(files[iloop]);

            // Asset ids start at r2 so they never clash with the format's r1, and the video ref
            // below must build the same id. start is written over bFps, and duration is the
            // gcd-reduced fraction.
            dest.println("			<asset id=\"" + clipName + "r" + (iloop + 2) + "\" name=\"" + filename + "\" src=\"file:" + files[iloop].getAbsolutePath().replaceAll(" ", "%20") + "\" " +
                    "start=\"" + start[iloop] + "/" + bFps + "s\" duration=\"" + duration[iloop] + "/" + durationbFps[iloop] + "s\" " +
                    "hasVideo=\"1\" hasAudio=\"1\" audioSources=\"1\" audioChannels=\""+ audChans + "\" audioRate=\"48000\">");
            dest.println("				<metadata>");
            // The metadata keys are fixed strings; only the values come from the clip data.
            dest.println("					<md key = \"com.apple.proapps.studio.reel\" value=\"" + cdReel.trim() + "\"/>");
            dest.println("					<md key = \"com.apple.proapps.studio.scene\" value=\"" + cdScene.trim() + "\"/>");
            dest.println("					<md key = \"com.apple.proapps.studio.shot\" value=\"" + cdTake.trim() + "\"/>");
            dest.println("					<md key = \"com.apple.proapps.mio.cameraName\" value=\"" + cdCamera.trim() + "\"/>");
            // The angle entry is written only when the source had a shot_angle element.
            if (hasAngle) {
                dest.println("				<md key = \"com.apple.proapps.studio.angle\" value=\"" + cdShotAngle.trim() + "\"/>");
            }
            dest.println("					<md key = \"com.apple.proapps.custom.mycustomerdata\" value=\"Convergent Design " + cdProduct.trim() + "\"/>");
            dest.println("				</metadata>");

            dest.println("			</asset>");
        }

        dest.println("		</resources>");

        // The sequence spine joins the clips end to end from the first file's start timecode.
        long offset = startMult[0];
        for (iloop = 0; iloop < files.length; iloop++) {
            // End_Frame first collects the total frame count for the sequence duration.
            End_Frame += Frame_Ct[iloop];
        }
        // Example: files of 240 and 480 frames at 23.98 give a sequence duration of 720 × 1001 =
        // 720,720/24000 s. tcStart repeats the first file's start.
        dest.println("		<sequence format=\"" + clipName + "r1\" duration=\"" + (End_Frame * aFpsMult) + "/" + bFpsMult + "s\" tcStart=\"" + offset + "/" + bFpsMult + "s\" tcFormat=\"" + tcFormat[0] + "\">");
        dest.println("		<spine>");
        // Reset so the clip loop can rebuild each file's range for the markers.
        End_Frame = 0;

        // Clips (without embedded video in FCPXML file)
        for (iloop = 0; iloop < files.length; iloop++) {

            String filename = movieName(files[iloop]);

            // Clip offset, duration, start and the video offset are all written over bFpsMult, so
            // these values share one denominator.
            dest.println("		<clip name=\"" + filename + "\" offset=\"" + offset + "/" + bFpsMult + "s\" duration=\"" + durationMult[iloop] + "/" + (bFpsMult) + "s\" start=\"" + startMult[iloop] + "/" + bFpsMult + "s\" format=\"" + clipName + "r1\" tcFormat=\"" + tcFormat[iloop] + "\">");

            // With clip data, the note carries lognote, good as read, and shoot day; otherwise it
            // carries the shoot day alone.
            if (hasClipdata) {
                dest.println("			<note>Lognote - " + cdLognote.trim() + ", Good - " + cdGood + ", Shoot day - " + cdShootDay.trim() + "</note>");
            } else {
                dest.println("			<note>Shoot_day - " + cdShootDay.trim() + "</note>");
            }

            // ref points at asset r(iloop+2), which is the asset written for this same file.
            dest.println("			<video offset=\"" + startMult[iloop] + "/" + bFpsMult + "s\" ref=\"" + clipName + "r" + (iloop + 2) + "\" " +
                    "duration=\"" + durationMult[iloop] + "/" + bFpsMult + "s\" start=\"" + startMult[iloop] + "/" + bFpsMult + "s\">");
            // The audio sits on lane -1 under the video, with offset, start and duration counted
            // in 48 kHz samples.
            dest.println("				<audio lane=\"-1\" offset=\"" + audStart[iloop] + "/48000s\" ref=\"" + clipName + "r" + (iloop + 2) + "\" " +
                    "duration=\"" + audDuration[iloop] + "/48000s\" start=\"" + audStart[iloop] + "/48000s\" role=\"dialogue\"/>");
            dest.println("			</video>");


            // Advances this file's range before the marker tests, which need its bounds.
            Start_Frame = End_Frame;
            End_Frame += Frame_Ct[iloop];

            if (hasClipdata == true) {
                for (index = 0; index < cdMark.length; index++) {
                    if (cdMark[index].trim().length() > 0) {
                        int Mark_Frame = Integer.parseInt(cdMark[index]);
                        if (Mark_Frame >= Start_Frame && Mark_Frame < End_Frame) {
                            int mark_num = index + 1;
                            // Marker time is the first file's start, start[0], plus the absolute
                            // frame, written over bFps. Each marker lasts one frame. Example at
                            // 23.98: mark 48 with start[0] 86,486,400 gives 86,534,448/24000 s.
                            long markStart = start[0] + Mark_Frame * aFps;
                            dest.println("			<marker start=\"" + markStart + "/" + bFps + "s\" duration=\"" + aFpsMult + "/" + bFpsMult + "s\" " +
                                    "value=\"Marker " + mark_num + "\" completed=\"1\"/>");
                        }
                    }
                }

                // Starts at index 0, so pair 1 is included here. When both ends lie in this file,
                // a single ranged marker is written: in 10 and out 34 at 23.98 give a duration of
                // 24 × 1001 = 24,024/24000 s. When only one end lies in this file, a one-frame In
                // or Out marker is written.
                for (index = 0; index < cdIn.length; index++) {
                    if (cdIn[index].trim().length() > 0) {
                        int in_out_num = index + 1;
                        int in = Integer.parseInt(cdIn[index]);
                        int out = Integer.parseInt(cdOut[index]);
                        if ((in >= Start_Frame) && (in < End_Frame) && (out >= Start_Frame) && (out < End_Frame)) {
                            long inOutStart = start[0] + in * aFps;
                            int inOutDuration = (out - in) * aFpsMult;
                            dest.println("			<marker start=\"" + inOutStart + "/" + bFps + "s\" duration=\"" + inOutDuration + "/" + bFpsMult + "s\" " +
                                    "value=\"IN" + in_out_num + "-OUT" + in_out_num + "\" completed=\"1\"/>");
                        } else if ((in >= Start_Frame) && (in < End_Frame)) {
                            int mark_num = index + 1;
                            long markStart = start[0] + in * aFps;
                            dest.println("			<marker start=\"" + markStart + "/" + bFps + "s\" duration=\"" + aFpsMult + "/" + bFpsMult + "s\" " +
                                    "value=\"In " + mark_num + "\" completed=\"1\"/>");
                        } else if ((out >= Start_Frame) && (out < End_Frame)) {
                            int mark_num = index + 1;
                            long markStart = start[0] + out * aFps;
                            dest.println("			<marker start=\"" + markStart + "/" + bFps + "s\" duration=\"" + aFpsMult + "/" + bFpsMult + "s\" " +
                                    "value=\"Out " + mark_num + "\" completed=\"1\"/>");
                        }
                    }
                }
            }
            dest.println("		</clip>");
            dest.println("");
            // Example: after a 240-frame clip at 23.98 the offset grows by 240,240, from
            // 86,486,400 to 86,726,640.
            offset += durationMult[iloop];
        }
        dest.println("		</spine>");
        dest.println("		</sequence>");

        dest.println("	</project>");

        dest.println("</fcpxml>");
    }

}
