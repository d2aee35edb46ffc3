/*
 * Checks that two movies in sibling folders ending _1 and _2 form one recording split across the
 * folders, then copies their video, sound and timecode into new movies in a folder ending _merged.
 * Create checks the pair and fills movieList in start-timecode order, along with the destination
 * folder and the job size. Execute then runs MergeSplit, which reads each source in turn and
 * writes half-second chunks into output movies, each capped by the project's maximum file size.
 * The created folder, output files and any rename are logged in mergeActionList, so Execute can
 * delete them in reverse order on cancel or failure. Create must run before Execute; with an empty
 * movieList, Execute does nothing.
 */
package com.obvozo.prorestransfer;

import com.obvozo.frameData.FileTypeMOV;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.SoundInfo;
import com.obvozo.frameData.TimecodeInfo;
import com.obvozo.utility.Timecode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MergeSpanJob implements JobStrategy {
    /**
     * Built in Create from the earlier movie's folder: the text from its last underscore is
     * replaced by "_merged". The destinationPath argument passed to Create is not stored here.
     */
    private String destinationPath;
    /**
     * Empty until Create accepts a pair, then holds two paths with the earlier start timecode
     * first. Execute and toString rely on that order and on there being exactly two entries.
     */
    private ArrayList<String> movieList = new ArrayList<>();
    /**
     * Sum of both source file lengths in bytes, set by Create, so progress can be measured against
     * bytesWritten.
     */
    private long jobSize;
    /**
     * Reset to zero by Execute and raised inside a synchronized block by the growth of the open
     * output movie after each chunk.
     */
    private long bytesWritten;

    /**
     * Undo log rebuilt on each Execute: a folder made at the start, every output movie created,
     * and the final name after a single-clip rename.
     */
    private ArrayList<MergeAction> mergeActionList;
    /**
     * Receives the frame rate, filename template and in and out points during MergeSplit; this
     * class does not read it back.
     */
    private FinalCutXmlData finalCutXmlData;

    /**
     * Path of the source movie being read, reported through getSourceFilename; Execute sets it
     * back to null when it finishes.
     */
    private String sourceFilename;


    @Override
    public void Create(String sourcePath, String destinationPath) {
/*
REQUISITES
1) two movies must exist in separate directories
2) both movies must exist in *_1 and *_2 directories (only number different)
3) movie names must be identical, except for suffix _%1d
4) movie date and time must be identical
5) frame info and timecode info must be identical, start timecodes must differ
 */
        File file = new File(sourcePath);
        // Works on the folder that holds the chosen movie; the partner folder is found by swapping
        // its last digit.
        file = new File(file.getParent());
        if (file.isDirectory()) {
            File compatCheck = null;
            String foldername = file.getPath();
            // Example: /media/CARD_1/clip.mov gives the folder /media/CARD_1 and the candidate
            // /media/CARD_2. A folder ending in anything other than _1 or _2 leaves compatCheck
            // null, and Create then does nothing.
            if (foldername.endsWith("_1")) {
                foldername = foldername.substring(0, foldername.length() - 1) + '2';
                compatCheck = new File(foldername);
            } else if (foldername.endsWith("_2")) {
                foldername = foldername.substring(0, foldername.length() - 1) + '1';
                compatCheck = new File(foldername);
            }
            if ((null != compatCheck) && compatCheck.isDirectory() ) {
                File sourceFile = new File(sourcePath);
                String basename = sourceFile.getName();
                String extension = "";
    
                // A name without a dot keeps an empty extension and is rejected by the next test;
                // the comparison ignores case, so clip.MOV is accepted.
                int pos = basename.lastIndexOf('.');
                if (-1 < pos) {
                    extension = basename.substring(pos);
                    extension = extension.toLowerCase();
                }
                if (extension.equals(".mov")) {
                    // The extension is taken again in its original case so the name searched for
                    // in both folders keeps its spelling.
                    extension = basename.substring(pos);
                    basename = basename.substring(0, pos);
    
                    // check if movie name ends with _%1d
                    pos = basename.lastIndexOf('_');
                    // Only the character right after the last underscore is tested, and everything
                    // from that underscore on is dropped: clip_1.mov and clip_2x.mov both become
                    // clip, so both folders are searched for clip.mov.
                    if ((-1 < pos) && (pos + 1 < basename.length())) {
                        char character = basename.charAt(pos + 1);
                        if (('0' <= character) && ('9' >= character)) {
                            basename = basename.substring(0, pos);
                        }
                    }
                    String filename = basename + extension;
                    File movie1 = new File(file.getPath(), filename);
                    File movie2 = new File(compatCheck.getPath(), filename);
                    // Both files must be regular files with the same modification time; otherwise
                    // the reasons are logged at debug level and movieList stays empty, so
                    // hasMovies reports false.
                    if (!movie1.isFile() || !movie2.isFile() || (movie1.lastModified() != movie2.lastModified())) {
                        String text = "Span job (merge), requisite #1 not met";
                        if (!movie1.exists()) {
                            text += " file1 does not exist '" + movie1.getPath() + "'";
                        }
                        if (!movie2.exists()) {
                            text += " file2 does not exist '" + movie2.getPath() + "'";
                        }
                        if (movie1.lastModified() != movie2.lastModified()) {
                            text += " last modified times do not match, file1:" + movie1.lastModified() + " file2:" + movie2.lastModified();
                        }                  
                        Logger.INSTANCE.addDebug(text);
                    } else {
                        FrameInfo frameInfo1 = null;
                        FrameInfo frameInfo2 = null;
                        TimecodeInfo timecodeInfo1 = null;
                        TimecodeInfo timecodeInfo2 = null;
                        int timecode1 = -1;
                        int timecode2 = -1;
                        // Each movie is opened only to read its frame and timecode info and its
                        // first timecode sample. An IOException leaves the remaining values null
                        // or -1, and the next check reports them.
                        try {
                            FileTypeMOV writer = new FileTypeMOV();
                            writer.open(movie1.getPath());
                            frameInfo1 = writer.getFrameInfo();
                            timecodeInfo1 = writer.getTimecodeInfo();
                            if (null != timecodeInfo1) {
                                int [] mediaSampleDuration = new int [1];
                                byte[] movieTimecodeMediaSampleData = writer.getMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                                // ByteBuffer reads big-endian by default, so the first four bytes
                                // of the timecode sample become the starting frame count.
                                ByteBuffer bb = ByteBuffer.wrap(movieTimecodeMediaSampleData);
                                timecode1 = bb.getInt();
                            }
                            writer.close();
    
                            writer = new FileTypeMOV();
                            writer.open(movie2.getPath());
                            frameInfo2 = writer.getFrameInfo();
                            timecodeInfo2 = writer.getTimecodeInfo();
                            if (null != timecodeInfo2) {
                                int [] mediaSampleDuration = new int [1];
                                byte[] movieTimecodeMediaSampleData = writer.getMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                                ByteBuffer bb = ByteBuffer.wrap(movieTimecodeMediaSampleData);
                                timecode2 = bb.getInt();
                            }
                            writer.close();
                        } catch (IOException ex) {
                            // handled below
                        }

                        // Both start values must be non-negative and must differ, because their
                        // order decides which movie is copied first.
                        if ((null == frameInfo1) || (null == frameInfo2) || (null == timecodeInfo1) || (null == timecodeInfo2) || (-1 >= timecode1) || (-1 >= timecode2) || (timecode1 == timecode2) ) {
                            String text = "Span job (merge), requisite #2 not met";
                            if (null == frameInfo1) {
                                text += " frameInfo1 is null";
                            }
                            if (null == frameInfo2) {
                                text += " frameInfo2 is null";
                            }
                            if (null == timecodeInfo1) {
                                text += " timecodeInfo1 is null";
                            }
                            if (null == timecodeInfo2) {
                                text += " timecodeInfo2 is null";
                            }
                            if (-1 == timecode1) {
                                text += " timecode1 is invalid";
                            }
                            if (-1 == timecode2) {
                                text += " timecode2 is invalid";
                            }
                            if (timecode1 == timecode2) {
                                text += " timecodes are identical, timecode1:" + timecode1 + " timecode2:" + timecode2;
                            }
                            Logger.INSTANCE.addDebug(text);
                        } else if (!frameInfo1.equals(frameInfo2) || !timecodeInfo1.equals(timecodeInfo2)) {
                            String text = "Span job (merge), sanity check not met";
                            if (!frameInfo1.equals(frameInfo2)) {
                                text += " frameInfo mismatch, frameInfo1:" + frameInfo1.toString() + " frameInfo2: " + frameInfo2.toString();
                            }
                            if (!timecodeInfo1.equals(timecodeInfo2)) {
                                text += " timecode info mismatch, timecodeInfo1:" + timecodeInfo1.toString() + " timecodeInfo2: " + timecodeInfo2.toString();
                            }
                            Logger.INSTANCE.addDebug(text);
                        } else {
                            // These Timecode values are used only to make the log lines readable.
                            Timecode tc1 = Timecode.fromFrameCount(timecode1, timecodeInfo1.getNumberOfFrames(), timecodeInfo1.isDropFrame());
                            Timecode tc2 = Timecode.fromFrameCount(timecode2, timecodeInfo2.getNumberOfFrames(), timecodeInfo2.isDropFrame());
    
                            Logger.INSTANCE.add("creating job to merge SPANNED movies:");
    
                            // Example: start counts 1000 and 90000 put movie1 first. Equal counts
                            // never reach here, so the else branch always means movie2 starts
                            // earlier.
                            if (timecode1 < timecode2) {
                                movieList.add(movie1.getPath());
                                movieList.add(movie2.getPath());
    
                                // Each log line shows the height, p or i for progressive or
                                // interlaced, the time scale, the start timecode and the path.
                                Logger.INSTANCE.add("  #1 " + frameInfo1.getHeight() + (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo1.getFieldType() ? 'p' : 'i') + frameInfo1.getTimeScale() + " " + tc1.toString() + " " + movieList.get(0));
                                Logger.INSTANCE.add("  #2 " + frameInfo2.getHeight() + (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo2.getFieldType() ? 'p' : 'i') + frameInfo2.getTimeScale() + " " + tc2.toString() + " " + movieList.get(1));
                            } else {
                                movieList.add(movie2.getPath());
                                movieList.add(movie1.getPath());
    
                                Logger.INSTANCE.add("  #1 " + frameInfo2.getHeight() + (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo2.getFieldType() ? 'p' : 'i') + frameInfo2.getTimeScale() + " " + tc2.toString() + " " + movieList.get(0));
                                Logger.INSTANCE.add("  #2 " + frameInfo1.getHeight() + (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo1.getFieldType() ? 'p' : 'i') + frameInfo1.getTimeScale() + " " + tc1.toString() + " " + movieList.get(1));
                            }

                            file = new File(movieList.get(0));

                            // Example: /media/CARD_1 becomes /media/CARD_merged. The folder path
                            // always ends in _1 or _2 here, so an underscore is always found.
                            this.destinationPath = file.getParent();
                            pos = this.destinationPath.lastIndexOf('_');
                            if (-1 < pos) {
                                this.destinationPath = this.destinationPath.substring(0, pos);
                            }
                            this.destinationPath += "_merged";
                            
                            // Uses both source sizes because every sample of both inputs is
                            // copied.
                            jobSize = movie1.length() + movie2.length();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void Execute() {
        // Progress and the undo log start fresh on every run, so rollback only ever touches what
        // this run created.
        bytesWritten = 0;

        mergeActionList = new ArrayList<>();
        if (!movieList.isEmpty()) {
            // Set by every catch branch except the Error one; that branch rethrows, so Error skips
            // the rollback below.
            Boolean error = false;

            try {
                MergeSplit();
            } catch (InterruptedException | java.nio.channels.ClosedChannelException ex) {
                // a cancel that lands in a file read closes the channel
                Logger.INSTANCE.add("operation aborted by user");
                // A ClosedChannelException is treated as a cancel, the same as an
                // InterruptedException.
                error = true;
            } catch (IOException ex) {
                // Both names are logged, because the failure may come from either source or from
                // an output.
                File file1 = new File(movieList.get(0));
                File file2 = new File(movieList.get(1));
                Logger.INSTANCE.addError("failed to merge " + file1.getName() + " and " + file2.getName() + " " + ex);
                error = true;
            } catch (Exception ex) {
                File file1 = new File(movieList.get(0));
                File file2 = new File(movieList.get(1));
                Logger.INSTANCE.addError("int " + file1.getName() + " and " + file2.getName() + " " + ex);
                error = true;
            } catch (Error ex) {
                // The Error is logged and rethrown without undoing anything.
                Logger.INSTANCE.addError("Caught error exception: " + ex.getMessage());

                // re-throw the Error in order to exit the application the normal way
                throw ex;
            }

            // Entries are visited from last to first (size 3 gives indices 2, 1, 0), so output
            // files are deleted before the folder that holds them. File.delete cannot remove a
            // folder that still has files in it.
            if (error) {
                // undo the recorded actions in reverse order
                for (int index = mergeActionList.size(); 0 < index--;) {
                    MergeAction mergeAction = mergeActionList.get(index);
                    File file = new File(mergeAction.getPath());
                    if (MergeActionType.MKDIR ==  mergeAction.getType()) {
                        file.delete();
                    } else if (MergeActionType.CREATE == mergeAction.getType() || MergeActionType.MOVE == mergeAction.getType() || MergeActionType.COPY == mergeAction.getType()) {
                        // After a single-clip rename, the CREATE entry names a file that no longer
                        // exists, hence the existence test; the MOVE entry holds the new name, so
                        // the renamed file is the one deleted.
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    Logger.INSTANCE.add("deleted " + file);
                }
            }            

            // Cleared only when movies were present, so getSourceFilename returns null once the
            // job ends.
            sourceFilename = null;
        }
    }

    private void MergeSplit() throws IOException, Exception, InterruptedException {
        // Folder creation is checked first so that a destination which is a file, or is not
        // writable, fails before any movie is opened.
        File file = new File(destinationPath);
        if (!file.exists()) {
            Logger.INSTANCE.add("creating destination path " + destinationPath);
            // MKDIR is recorded only when this call made the folder, so rollback never removes a
            // folder that existed before the job.
            if (createFolders(file)) {
                mergeActionList.add(new MergeAction(MergeActionType.MKDIR, destinationPath));
            }
        } 

        // generate filename template for merged file
        file = new File(movieList.get(0));
        // The template starts as the destination folder plus the first source's name, for example
        // /media/CARD_merged/clip.mov.
        file = new File(destinationPath, file.getName());
        String destinationFilenameTemplate = file.getPath();
 
        long sequenceSize = 2;

        // calculate number of files required to accomodate the input file size
        int fileCount = (int)(sequenceSize / ProjectSettings.INSTANCE.getMaxFileSize());
        // Integer division rounds down and this test rounds up. Example: with a maximum size of
        // 4,000,000,000, 2 / max is 0 and 2 > 0, so fileCount becomes 1.
        if (sequenceSize > fileCount * ProjectSettings.INSTANCE.getMaxFileSize()) {
            fileCount++;
        }

        // determine destination filename template
        String extension = destinationFilenameTemplate.substring(destinationFilenameTemplate.length() - 4);
        // The last four characters are taken as the extension. Everything from a '%' is cut off;
        // if there is none, the extension is cut off, so clip.mov becomes /media/CARD_merged/clip.
        int pos = destinationFilenameTemplate.lastIndexOf('%');
        if (-1 < pos) {
            destinationFilenameTemplate = destinationFilenameTemplate.substring(0, pos);
        } else {
            destinationFilenameTemplate = destinationFilenameTemplate.substring(0, destinationFilenameTemplate.length() - 4);
        }
        // Digits in fileCount: 1 gives 1, 10 gives 2, and 99 gives 2, because log10(99) + 1 = 2.99
        // is truncated.
        int indexDigitCount = (int)(Math.log(fileCount)/Math.log(10) + 1);
        char character = destinationFilenameTemplate.charAt(destinationFilenameTemplate.length() - 1);
        // Example: clip gets "_" appended, and the next line makes clip_%01d.mov, so outputs are
        // named clip_0.mov, clip_1.mov and so on.
        if ((' ' != character) && ('_' != character) && ('-' != character)) {
            // destination filename doesn't end with a useable delimiter or separator
            destinationFilenameTemplate += "_";
        }
        destinationFilenameTemplate += "%0" + indexDigitCount + "d" + extension;

        // merge split
        int framecount = 0;
        // The timecode and frame info are taken from the first source only. framecount starts at
        // 0, or at the first timecode sample when that source has a timecode track. It then keeps
        // counting across both sources and every output, so the second half continues the first
        // half's timecode.
        TimecodeInfo timecodeInfo = null;
        FrameInfo frameInfo = null;
        long destinationDateTimeStamp = 0;
        String destinationFilename = "";
        int [] mediaSampleDuration = new int [1];
        // Reused for each sound chunk and cleared after the chunk is written.
        ArrayList<MediaSampleData> soundMediaSampleDataList = new  ArrayList<>();
        // The difference between these two after each chunk is what gets added to bytesWritten.
        long movieSize = 0;
        long lastMovieSize = 0;

        // Declared outside the try so the finally block can close whichever is still open after an
        // exception. Each is set to null after a normal close so it is not closed twice.
        FileTypeMOV reader = null; 
        FileTypeMOV writer = null;

        try {
            finalCutXmlData = new FinalCutXmlData();
            finalCutXmlData.setFilenameTemplate(destinationFilenameTemplate);

            // open all the source movie files
            int sourceFileIndex = 0;
            // Counts the output movies created; it fills the %d in the template and decides
            // whether the single-clip rename applies.
            int destinationFileIndex = 0;
            for (String movieFilename : movieList) {
                reader = new FileTypeMOV();
                reader.open(movieFilename);
                // Updated before reading starts, so progress reports name the source being copied.
                sourceFilename = movieFilename;
                Logger.INSTANCE.add("opened source movie " + movieFilename);

                if (0 == sourceFileIndex) {
                    // store the date/time the source movie was last modified, used later to set the destination movie last modified date/time
                    File srcFile = new File(movieFilename);
                    // Only the first source's modification time is used. The outputs get this time
                    // plus the length of the movies written before them.
                    destinationDateTimeStamp = srcFile.lastModified();
                    Logger.INSTANCE.addDebug("source movie last modified date/time:" + destinationDateTimeStamp);

                    // A zero time means the time could not be read; output times are then left as
                    // the file system sets them.
                    if (0L == destinationDateTimeStamp) {
                        Logger.INSTANCE.addError("failed to obtain source movie last modified date/time");
                    }
                }
        
                // Read from the first source only and reused for the second; Create already
                // required both to match.
                if (null == frameInfo) {
                    frameInfo = reader.getFrameInfo();
                }
                if (null != frameInfo) {
                    // check movie codec
                    switch (frameInfo.getDataFormatType()) {
                        // Only the video formats listed here are copied. Any other format reaches
                        // the default branch and throws, which Execute turns into a rollback.
                        case kDataFormatTypeAP4X:
                        case kDataFormatTypeAP4H:
                        case kDataFormatTypeAPCH:
                        case kDataFormatTypeAPCN:
                        case kDataFormatTypeAPCO:
                        case kDataFormatTypeAPCS:
                        case kDataFormatTypeAVDN220X:
                        case kDataFormatTypeAVDN220:
                        case kDataFormatTypeAVDN145:
                        case kDataFormatTypeAVDN36:
                            {
                                // The XML data receives the source rate, before any change made
                                // below; this movie's own info is not retimed.
                                finalCutXmlData.setFrameRate(reader.getFrameInfo().getTimeScale(), reader.getFrameInfo().getFrameDuration());

                                // update frame rate
                                int tgtRate = ProjectSettings.INSTANCE.getFrameRateNumerator();
                                int tgtScale = ProjectSettings.INSTANCE.getFrameRateDenominator();
                                // A zero or negative project rate means no retiming; the source
                                // rate is kept.
                                if ((0 < tgtRate) && (0 < tgtScale)) {
                                    String srcRateText;

                                    int srcRate = frameInfo.getTimeScale();
                                    int srcScale = frameInfo.getFrameDuration();

                                    // Rates are compared as text, rounded to two decimals.
                                    // 30000/1001 and 2997/100 both read 29.97fps and count as
                                    // equal, as do 25/1 and 50/2.
                                    float frameRate = (float)srcRate / srcScale;
                                    if (frameRate == (int)frameRate) {
                                        srcRateText = String.format("%dfps", (int)frameRate);
                                    } else {
                                        srcRateText = String.format("%.2ffps", frameRate);
                                    }

                                    String tgtRateText;

                                    frameRate = (float)tgtRate / tgtScale;
                                    if (frameRate == (int)frameRate) {
                                        tgtRateText = String.format("%dfps", (int)frameRate);
                                    } else {
                                        tgtRateText = String.format("%.2ffps", frameRate);
                                    }

                                    // Only progressive video is retimed. Interlaced video keeps
                                    // its source rate, and only a log line records that.
                                    if (!tgtRateText.equals(srcRateText)) {
                                        if (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo.getFieldType()) {
                                            String text = "changing frame rate from ";
                                            text += srcRateText;
                                            text += " to ";
                                            text += tgtRateText;
                                            Logger.INSTANCE.add(text);

                                            // The shared frameInfo is changed in place and handed
                                            // to the reader, so the outputs are written with the
                                            // new rate.
                                            frameInfo.setFrameRate(ProjectSettings.INSTANCE.getFrameRateNumerator(), ProjectSettings.INSTANCE.getFrameRateDenominator());
                                            reader.setFrameInfo(frameInfo);
                                        } else {
                                            Logger.INSTANCE.add("unable to change the frame rate of INTERLACED movie");
                                        }
                                    }
                                }
                                

                                // check movie sound
                                SoundInfo soundInfo = reader.getSoundInfo();
                                // Only the three uncompressed PCM format constants are accepted. A
                                // movie without sound passes, and its outputs get no sound track.
                                if (null != soundInfo) {
                                    // check sound codec
                                    switch (soundInfo.getDataFormatType()) {
                                        case kDataFormatTypeLPCM:
                                        case kDataFormatTypeTWOS:
                                        case kDataFormatTypeSOWT:
                                            break;
                                        default:
                                            throw (new Exception("unsupported audio compression in movie " + movieFilename));
                                    }
                                }

                                // Set once from the first source. For the second source the
                                // timecode is not read again, so framecount simply continues.
                                if (null == timecodeInfo) {
                                    // obtain timecode information from source movie
                                    timecodeInfo = reader.getTimecodeInfo();
                                    if (null == timecodeInfo) {
                                        // no timecode information in movie, derive from frame rate
                                        Boolean dropFrame = false;
                                        // Fractional rates round up, so 24000/1001 gives 24 and
                                        // 30000/1001 gives 30. Only 30000/1001 and 60000/1001 are
                                        // marked drop frame. All other rates stay non-drop.
                                        int frameRate = (frameInfo.getTimeScale() + frameInfo.getFrameDuration() - 1) / frameInfo.getFrameDuration();
                                        // The remainder test marks fractional rates. 30000/1001
                                        // gives 30 and is drop frame; 60/1 gives 60 with remainder
                                        // 0, so it is non-drop.
                                        if (((30 == frameRate) || (60 == frameRate)) && (0 != frameInfo.getTimeScale() % frameInfo.getFrameDuration())){
                                            dropFrame = true;
                                        }
                                        timecodeInfo = new TimecodeInfo(frameRate, dropFrame, false);
                                    } else {
                                        // obtain first movie timecode value from source movie timecode media sample
                                        byte[] movieTimecodeMediaSampleData = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                                        // The first timecode sample is read as a big-endian int
                                        // and becomes the frame count the first output starts
                                        // from.
                                        ByteBuffer bb = ByteBuffer.wrap(movieTimecodeMediaSampleData);
                                        framecount = bb.getInt();
                                    }
                                }

                                // retrieve movie durations
                                long soundDuration = 0;
                                long videoDuration = 0;
                                // A disabled or missing track keeps duration 0, so the copy loop
                                // below never reads from it.
                                if ((null != soundInfo) && reader.isTrackEnabled(FileTypeMOV.TrackType.kTrackTypeSound)) {
                                    soundDuration = reader.getMediaDuration(FileTypeMOV.TrackType.kTrackTypeSound);
                                }
                                if (reader.isTrackEnabled(FileTypeMOV.TrackType.kTrackTypeVideo)) {
                                    videoDuration = reader.getMediaDuration(FileTypeMOV.TrackType.kTrackTypeVideo);
                                }

                                // retrieve movie timescales
                                int soundTimeScale = reader.getMediaTimeScale(FileTypeMOV.TrackType.kTrackTypeSound);
                                // Time scales are units per second; they size the half-second
                                // chunks below.
                                int videoTimeScale = reader.getMediaTimeScale(FileTypeMOV.TrackType.kTrackTypeVideo);

                                long soundMediaPosition = 0;
                                long videoMediaPosition = 0;
                                // Each pass writes one chunk of sound, then one chunk of video,
                                // until both tracks are used up.
                                while ((soundMediaPosition < soundDuration) || (videoMediaPosition < videoDuration)) {
                                    // The flag stays set so that the jobs after this one stop
                                    // too. Execute catches the InterruptedException and rolls back.
                                    if (Thread.currentThread().isInterrupted()) {
                                        throw (new InterruptedException());
                                    }

                                    // A new output is opened at the start and after each
                                    // size-triggered close. The writer is not closed when a source
                                    // ends, so one output can hold the end of the first source and
                                    // the start of the second.
                                    if (null == writer) {
                                        // create another merged movie
                                        byte[] movieTimecodeMediaSampleData = new byte[4];
                                        ByteBuffer bb = ByteBuffer.wrap(movieTimecodeMediaSampleData);

                                        // generate timecode values from framecount and timecode info
                                        Timecode timecode = Timecode.fromFrameCount(framecount, timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame());
                                        // A counter timecode is stored as hours, minutes, seconds
                                        // and frames bytes; otherwise the frame count is stored as
                                        // a big-endian int.
                                        if (timecodeInfo.isCounter()) {
                                            bb.put((byte)(timecode.getHours() & 0xff));
                                            bb.put((byte)(timecode.getMinutes() & 0x7f));
                                            bb.put((byte)(timecode.getSeconds() & 0xff));
                                            bb.put((byte)(timecode.getFrames() & 0xff));
                                        } else {
                                            bb.putInt(framecount);
                                        }

                                        // The folder is checked again for each output; this result
                                        // is not logged, so rollback removes only the folder made
                                        // at the start.
                                        file = new File(destinationPath);
                                        createFolders(file);
                                        // Example: index 0 with clip_%01d.mov gives clip_0.mov.
                                        // getUniqueFilename then picks another name if that file
                                        // already exists.
                                        destinationFilename = String.format(destinationFilenameTemplate, destinationFileIndex);
                                        destinationFilename = getUniqueFilename(destinationFilename);
                                        destinationFileIndex++;

                                        // The track order is video, optional sound, then timecode;
                                        // the video track refers to the timecode track.
                                        writer = new FileTypeMOV();
                                        writer.create(destinationFilename);
                                        writer.addTrack(FileTypeMOV.TrackType.kTrackTypeVideo);
                                        if (null != soundInfo) {
                                            writer.addTrack(FileTypeMOV.TrackType.kTrackTypeSound);
                                        }
                                        writer.addTrack(FileTypeMOV.TrackType.kTrackTypeTimecode);
                                        writer.addTrackReference(FileTypeMOV.TrackType.kTrackTypeVideo, 0, FileTypeMOV.TrackType.kTrackTypeTimecode, 0);
                                        writer.setFrameInfo(frameInfo);
                                        writer.setSoundInfo(soundInfo);
                                        writer.setTimecodeInfo(timecodeInfo);

                                        // add initial timecode media sample to merged movie timecode track
                                        writer.addMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, movieTimecodeMediaSampleData, 1);

                                        // Logged right after the file is created, so a failure
                                        // later in this output still lets rollback delete the
                                        // partial file.
                                        mergeActionList.add(new MergeAction(MergeActionType.CREATE, destinationFilename));
                                        Logger.INSTANCE.add("created destination movie " + destinationFilename);

                                        lastMovieSize = 0;
                                        movieSize = 0;

                                        // The in point is the timecode this output starts at.
                                        finalCutXmlData.setInPoint(timecode);
                                    }
                                    
                                    int soundBufferSize = 0;
                                    if (null != soundInfo) {
                                        // interleave approximately half a second of sound
                                        long endPosition = Math.min(soundMediaPosition + (soundTimeScale >>> 1), soundDuration);
                                        // soundTimeScale >>> 1 is half a second; 48000 gives 24000
                                        // units, limited to what is left of the track. Each step
                                        // moves on by the sample's reported duration, and a
                                        // duration below 1 throws because the position would never
                                        // advance.
                                        for(;soundMediaPosition < endPosition; soundMediaPosition += mediaSampleDuration[0]) {
                                            byte[] soundMediaSample = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeSound, soundMediaPosition, mediaSampleDuration);
                                            soundMediaSampleDataList.add(new MediaSampleData(soundMediaSample, mediaSampleDuration[0]));
                                            soundBufferSize += soundMediaSample.length;
                                            if (1 > mediaSampleDuration[0]) {
                                                throw (new Exception("zero length sound media sample duration"));
                                            }
                                        }
                                        // The samples are joined into one buffer and written as a
                                        // single call for the whole chunk.
                                        if (0 < soundMediaSampleDataList.size()) {
                                            // combine individual sound media samples into a single buffer
                                            byte[] soundMediaSamples = new byte[soundBufferSize];
                                            int offset = 0;
                                            for (MediaSampleData soundMediaSampleData : soundMediaSampleDataList) {
                                                System.arraycopy(soundMediaSampleData.data, 0, soundMediaSamples, offset, soundMediaSampleData.data.length);
                                                offset += soundMediaSampleData.data.length;
                                            }

                                            // add sound media sample to merged movie sound track
                                            int soundMediaSampleCount = soundBufferSize / ((soundInfo.getChannelCount()* soundInfo.getBitsPerSample()) >>> 3);
                                            // Sample count is bytes divided by bytes per frame.
                                            // Two channels at 16 bits give 32 >>> 3 = 4 bytes, so
                                            // 96000 bytes make 24000 samples.
                                            writer.addMediaSample(FileTypeMOV.TrackType.kTrackTypeSound, soundMediaSamples, soundMediaSampleCount);
                                            soundMediaSampleDataList.clear();
                                        }
                                    }

                                    // interleave approximately half a second of video
                                    long endPosition = Math.min(videoMediaPosition + ((videoTimeScale + 1) / 2), videoDuration);
                                    int videoBufferSize = 0;
                                    // The half-second video span rounds up: a time scale of 25
                                    // gives 13 units and 30000 gives 15000. Each video sample is
                                    // written as one frame.
                                    for(;videoMediaPosition < endPosition; videoMediaPosition += mediaSampleDuration[0]) {
                                        byte[] videoMediaSample = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeVideo, videoMediaPosition, mediaSampleDuration);
                                        videoBufferSize += videoMediaSample.length;
                                        if (1 > mediaSampleDuration[0]) {
                                            throw (new Exception("zero length video media sample duration"));
                                        }

                                        // add video media sample to merged movie video track
                                        writer.addMediaSample(FileTypeMOV.TrackType.kTrackTypeVideo, videoMediaSample, 1);
                                        // Counted per video sample, so the timecode of the next
                                        // output and the out point follow the number of frames
                                        // copied.
                                        framecount++;
                                    }
                                    
                                    // Only the growth since the last chunk is added, so the total
                                    // stays correct as outputs are closed and new ones opened.
                                    lastMovieSize = movieSize;
                                    movieSize = writer.getMovieSize();
                                    synchronized (this) {
                                        bytesWritten += (movieSize - lastMovieSize);
                                    }

                                    // The output is closed once its size plus the chunk just read
                                    // reaches the maximum; the next pass then opens a new file.
                                    if ((movieSize + soundBufferSize + videoBufferSize) >= ProjectSettings.INSTANCE.getMaxFileSize()) {
                                        // close the merged movie file
                                        writer.close();

                                        if (0L != destinationDateTimeStamp) {
                                            file = new File(destinationFilename);
                                            if (!file.setLastModified(destinationDateTimeStamp)) {
                                                Logger.INSTANCE.addError("failed to set last modified date/time on " + file);
                                            }
                                            // advance the timestamp by the duration of the closed movie
                                            long delta = (writer.getMovieDuration() * 1000L) / writer.getMovieTimeScale();
                                            // Milliseconds are duration × 1000 / time scale. For
                                            // example, 90000 units at a scale of 600 gives 150000,
                                            // so the next output is stamped 150 s later.
                                            // Multiplying first keeps millisecond precision.
                                            destinationDateTimeStamp += delta;
                                        } else {
                                            Logger.INSTANCE.addDebug("unable to change destination movie last modified date/time");
                                        }
                                        // A null writer makes the next pass open a new output. The
                                        // out point is the frame count after the last frame
                                        // copied.
                                        writer = null;
                                        finalCutXmlData.setOutPoint(Timecode.fromFrameCount(framecount, timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame()));
                                    }
                                }
                                // Setting reader to null keeps the finally block from closing it a
                                // second time.
                                reader.close();
                                reader = null;
                            }
                            break;
                        default:
                            // Reached by any video format not listed above, which stops the whole
                            // job.
                            throw (new Exception("unsupported audio compression in movie " + movieFilename));
                    }
        
                    sourceFileIndex++;
                } else {
                    // A missing frame info is treated as a movie without a video track and stops
                    // the job.
                    throw (new Exception("video track not found in movie " + movieFilename));
                }
            }

            // Closes the last, partly filled output. Its time is set, but the timestamp is not
            // advanced, because no later output follows.
            if (null != writer) {
                // close the merged movie file
                writer.close();
                if (0L != destinationDateTimeStamp) {
                    file = new File(destinationFilename);
                    if (!file.setLastModified(destinationDateTimeStamp)) {
                        Logger.INSTANCE.addError("failed to set last modified date/time on " + file);
                    }
                }
                writer = null;

                finalCutXmlData.setOutPoint(Timecode.fromFrameCount(framecount, timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame()));
            }

            // Example: the template /media/CARD_merged/clip_%01d.mov is cut at the '%' to
            // .../clip_. Trailing spaces, underscores and hyphens are then stripped, so clip_0.mov
            // is renamed to clip.mov, or to a unique variant of it.
            if (1 == destinationFileIndex) {
                // only created single clip, rename it to preserve original filename
                File srcFile = new File(destinationFilename);
                // The extension is taken from the last dot in the template, and the '%' is
                // searched for before that dot.
                pos = destinationFilenameTemplate.lastIndexOf(".");
                extension = destinationFilenameTemplate.substring(pos);
                pos = destinationFilenameTemplate.lastIndexOf("%", pos);
                destinationFilename = destinationFilenameTemplate.substring(0, pos);
                pos = destinationFilename.length();
                // pos starts at the length and is lowered before each test. For .../clip_, it
                // checks '_', moves on, then stops on 'p', so pos + 1 keeps clip.
                while (0 < pos--) {
                    character = destinationFilename.charAt(pos);
                    if ((' ' != character) && ('_' != character) && ('-' != character)) {
                        break;
                    }
                }
                // If the scan reaches index 0, no usable name is left and the file keeps its
                // numbered name.
                if (0 < pos) {
                    File dstFile = new File(getUniqueFilename(destinationFilename.substring(0, pos + 1) + extension));
                    srcFile.renameTo(dstFile);
                    mergeActionList.add(new MergeAction(MergeActionType.MOVE, dstFile.getPath()));
                    Logger.INSTANCE.add("renamed " + srcFile + " to " + dstFile);
                    finalCutXmlData.setFilenameTemplate(dstFile.getAbsolutePath());
                }
            }
        } finally {
            // Closes whatever an exception left open; on the normal path both are already null.
            if (null != reader) {
                reader.close();
            }
            if (null != writer) {
                writer.close();
            }
        }
    }

    @Override
    public Boolean hasMovies() {
        // True only after Create has accepted a pair of movies.
        return !movieList.isEmpty();
    }

    @Override
    public long getSize() {
        return jobSize;
    }
    
    @Override
    public long getBytesWritten() {
        // The total grows during Execute, so it can be polled to show progress against getSize.
        return bytesWritten;
    }

    @Override
    public String getSourceFilename() {
        // Null before the first source is opened and after Execute finishes.
        return sourceFilename;
    }

    /**
     * Returns true only when the path did not exist and mkdirs was called; an existing, writable
     * folder returns false. An existing path that is a file, or is not writable, throws an
     * IOException, which stops MergeSplit.
     */
    private boolean createFolders(File path) throws IOException {
        boolean ret = false;
        if (!path.exists()) {
            path.mkdirs();
            ret = true;
        } else if (!path.isDirectory()) {
            throw new IOException("destination " + path + " exists and is NOT a directory");
        } else if (!path.canWrite()) {
            throw new IOException("destination " + path + " is NOT writable");
        }
        return ret;
    }

    /**
     * Returns the name unchanged if no such file exists. Otherwise it inserts _N before the last
     * four characters, trying N from 1 upward: if clip.mov exists, it tries clip_1.mov, then
     * clip_2.mov, and so on.
     */
    private String getUniqueFilename(String destinationFilename) {
        File file = new File(destinationFilename);
        if (file.exists()) {
            String newDestinationFilenameTemplate = destinationFilename.substring(0, destinationFilename.length() - 4);
            newDestinationFilenameTemplate += "_%d";
            newDestinationFilenameTemplate += destinationFilename.substring(destinationFilename.length() - 4);
            // The loop has no upper bound and ends at the first name that does not exist.
            for(int index = 1;;index++) {
                destinationFilename = String.format(newDestinationFilenameTemplate, index);
                file = new File(destinationFilename);
                if (!file.exists()) {
                    break;
                }
            }
        }
        return destinationFilename;
    }

    @Override
    public String toString() {
        // Example result:
        // destination:(/media/CARD_merged),/media/CARD_1/clip.mov,/media/CARD_2/clip.mov] or
        // destination:(null),(no movies)] before Create succeeds.
        String text = "destination:(" + destinationPath + ")";
        if (!movieList.isEmpty()) {
            for (String filename:movieList) {
                text += "," + filename.toString();
            }                    
        } else {
            text += ",(no movies)";
        }
        text += "]";
        return text;
    }
}
