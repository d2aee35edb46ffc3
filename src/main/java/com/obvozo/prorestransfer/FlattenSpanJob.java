/*
 * Merges a spanned movie pair, a movie and its "_1" counterpart, into one or more "_merged"
 * movies. Create accepts the pair only if both files exist, share a last-modified time, have
 * matching frame and timecode info and start at different frame counts; it then stores the two
 * paths in movieList, earlier start first. Execute runs MergeSplit, which reads each source in
 * turn in roughly half-second chunks of sound and video and appends them to a writer. When the
 * size limit is reached, MergeSplit closes the writer and starts a new numbered part. If Execute
 * fails, it deletes the outputs recorded in mergeActionList, newest first.
 */
package com.obvozo.prorestransfer;

import com.obvozo.frameData.FileTypeMOV;
import com.obvozo.frameData.FileTypeMOV.TrackType;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.FrameInfo.eFieldType;
import com.obvozo.frameData.SoundInfo;
import com.obvozo.frameData.TimecodeInfo;
import com.obvozo.utility.Timecode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FlattenSpanJob implements JobStrategy {

    /**
     * Only read by toString; MergeSplit writes beside the first source instead.
     */
    private String destinationPath;

    /**
     * Stays empty unless Create accepts the pair; it then holds exactly two paths, the one with
     * the lower starting frame count first.
     */
    private final ArrayList<String> movieList = new ArrayList<String>();
    /**
     * Sum of both source file lengths, set only when Create accepts the pair; otherwise 0.
     */
    private long jobSize;
    /**
     * Reset by Execute and grown after each chunk by the change in the writer's reported movie
     * size.
     */
    private long bytesWritten;

    /**
     * Each output created during the current Execute, so a failed run can delete them in reverse
     * order.
     */
    private ArrayList<MergeAction> mergeActionList;
    /**
     * Rebuilt by each MergeSplit call to collect the filename template, source frame rate and each
     * part's in and out points.
     */
    private FinalCutXmlData finalCutXmlData;
    /**
     * Path of the source currently being read; null before a run and after Execute returns.
     */
    private String sourceFilename;

    @Override
    public void Create(final String sourcePath, final String destinationPath) {

        this.destinationPath = destinationPath;

        // Trace for "/clips/A_1.MOV": the extension is lowercased only for the test, then re-read
        // as ".MOV". The base "/clips/A_1" loses "_1", so file1 is "/clips/A.MOV" and file2 is
        // "/clips/A_1.MOV". Any text after the last underscore is dropped, not only digits.
        String basename = sourcePath;
        String extension = "";
        int pos = basename.lastIndexOf('.');
        if (-1 < pos) {
            extension = basename.substring(pos);
            extension = extension.toLowerCase();
        }

        if (extension.equals(".mov")) {

            extension = basename.substring(pos);
            basename = basename.substring(0, pos);
            pos = basename.lastIndexOf('_');
            // Only strip a suffix that belongs to the file name, not to a directory.
            if (-1 < pos && basename.lastIndexOf(File.separatorChar) < pos) {
                basename = basename.substring(0, pos);
            }

            File file1 = new File(basename + extension);
            File file2 = new File(basename + "_1" + extension);

            // Requisite #1: both halves exist and carry the same last-modified time.
            if (file1.exists() && file2.exists() && file1.lastModified() == file2.lastModified()) {

                TimecodeInfo timecodeInfo1 = null;
                TimecodeInfo timecodeInfo2 = null;
                FrameInfo frameInfo1 = null;
                FrameInfo frameInfo2 = null;
                int frameCount1 = -1;
                int frameCount2 = -1;

                // Each file's first timecode sample is read as a big-endian int, ByteBuffer's
                // default order, giving its starting frame count. The count stays -1 when the file
                // has no timecode track.
                try {
                    FileTypeMOV reader = new FileTypeMOV();
                    reader.open(file1.getPath());

                    frameInfo1 = reader.getFrameInfo();
                    timecodeInfo1 = reader.getTimecodeInfo();
                    if (null != timecodeInfo1) {

                        int[] mediaSampleDuration = new int[1];
                        byte[] buffer = reader.getMediaSample(TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                        ByteBuffer bb = ByteBuffer.wrap(buffer);
                        frameCount1 = bb.getInt();
                    }                    
                    reader.close();
                    reader = new FileTypeMOV();
                    reader.open(file2.getPath());

                    frameInfo2 = reader.getFrameInfo();
                    timecodeInfo2 = reader.getTimecodeInfo();
                    if (null != timecodeInfo2) {

                        int[] mediaSampleDuration = new int[1];
                        byte[] buffer = reader.getMediaSample(TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                        ByteBuffer bb = ByteBuffer.wrap(buffer);
                        frameCount2 = bb.getInt();
                    }
                    reader.close();
                }
                catch(IOException e) {
                    String text = "Span job (flatten), exception when reading file and/or timecode information";
                    Logger.INSTANCE.addDebug(text);
                }
                // Requisite #2: both infos were read, both start counts are non-negative, and the
                // counts differ, so the ordering below is strict.
                if (null != frameInfo1 && null != frameInfo2 && null != timecodeInfo1 && null != timecodeInfo2 && -1 < frameCount1 && -1 < frameCount2 && frameCount1 != frameCount2) {

                    // Both halves must share the same frame format and timecode format; otherwise
                    // they are not merged.
                    if (frameInfo1.equals(frameInfo2)  && timecodeInfo1.equals(timecodeInfo2)) {

                        // These timecodes are built only for the log lines below.
                        Timecode timecode1 = Timecode.fromFrameCount(frameCount1, timecodeInfo1.getNumberOfFrames(), timecodeInfo1.isDropFrame().booleanValue());
                        Timecode timecode2 = Timecode.fromFrameCount(frameCount2, timecodeInfo2.getNumberOfFrames(), timecodeInfo2.isDropFrame().booleanValue());

                        Logger.INSTANCE.add("creating job to merge SPANNED movies:");
                        // Order is decided by starting frame count, not by file name. For example,
                        // if file2 starts at 1000 and file1 at 54000, file2 becomes movie #1.
                        if (frameCount1 < frameCount2) {

                            movieList.add(file1.getPath());
                            movieList.add(file2.getPath());
                            // Logs height, 'p' or 'i', then time scale. A 1080-line progressive
                            // movie with time scale 25 prints "1080p25".
                            Logger.INSTANCE.add("  #1 " + frameInfo1.getHeight() + (eFieldType.kFieldTypeProgressive == frameInfo1.getFieldType()? 'p' : 'i') + frameInfo1.getTimeScale() + " " + timecode1.toString() + " " + movieList.get(0));
                            Logger.INSTANCE.add("  #2 " + frameInfo2.getHeight() + (eFieldType.kFieldTypeProgressive == frameInfo2.getFieldType()? 'p' : 'i') + frameInfo2.getTimeScale() + " " + timecode2.toString() + " " + movieList.get(1));
                        }
                        else {

                            movieList.add(file2.getPath());
                            movieList.add(file1.getPath());
                            Logger.INSTANCE.add("  #1 " + frameInfo2.getHeight() + (eFieldType.kFieldTypeProgressive == frameInfo2.getFieldType()? 'p' : 'i') + frameInfo2.getTimeScale() + " " + timecode2.toString() + " " + movieList.get(0));
                            Logger.INSTANCE.add("  #2 " + frameInfo1.getHeight() + (eFieldType.kFieldTypeProgressive == frameInfo1.getFieldType()? 'p' : 'i') + frameInfo1.getTimeScale() + " " + timecode1.toString() + " " + movieList.get(1));
                        }

                        jobSize = file1.length() + file2.length();
                    }
                    else {

                        // Only reached once requisite #2 has passed, so both infos are non-null
                        // here.
                        String text = "Span job (flatten), sanity check not met";
                        if (!frameInfo1.equals(frameInfo2)) {
                            text += " frameInfo mismatch, frameInfo1:" + frameInfo1.toString() + " frameInfo2: " + frameInfo2.toString();
                        }
                        if (!timecodeInfo1.equals(timecodeInfo2)) {
                            text += " timecode info mismatch, timecodeInfo1:" + timecodeInfo1.toString() + " timecodeInfo2: " + timecodeInfo2.toString();
                        }
                        Logger.INSTANCE.addDebug(text);
                    }
                }
                else {

                    String text = "Span job (flatten), requisite #2 not met";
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
                    if (-1 == frameCount1) {
                        text += " timecode1 is invalid";
                    }
                    if (-1 == frameCount2) {
                        text += " timecode2 is invalid";
                    }
                    // This also matches when both counts are -1, because no timecode was read from
                    // either file.
                    if (frameCount1 == frameCount2) {
                        text += " timecodes are identical, timecode1:" + frameCount1 + " timecode2:" + frameCount2;
                    }
                    Logger.INSTANCE.addDebug(text);
                }
            }
            else {

                String text = "Span job (flatten), requisite #1 not met";
                if (!file1.exists()) {
                    text += " file1 does not exist '" + file1.getPath() + "'";
                }
                if (!file2.exists()) {
                    text += " file2 does not exist '" + file2.getPath() + "'";
                }
                if (file1.lastModified() != file2.lastModified()) {
                    text += " last modified times do not match, file1:" + file1.lastModified() + " file2:" + file2.lastModified();
                }
                Logger.INSTANCE.addDebug(text);
            }
        }        
    }

    @Override
    public void Execute() {

        // Counters and the action list are reset on every run, so rollback covers only outputs
        // from this run.
        bytesWritten = 0;
        mergeActionList = new ArrayList<MergeAction>();

        // An empty list means Create rejected the pair, and Execute does nothing.
        if (!movieList.isEmpty()) {

            boolean error = false;

            try {

                MergeSplit();
            } 
            catch (InterruptedException | java.nio.channels.ClosedChannelException e) {
                // a cancel that lands in a file read closes the channel

                Logger.INSTANCE.add("operation aborted by user");
                error = true;
            }
            catch (IOException e) {

                File file1 = new File(movieList.get(0));
                File file2 = new File(movieList.get(1));
                Logger.INSTANCE.addError("failed to merge " + file1.getName() + " and " + file2.getName() + " " + e);
                error = true;
            }
            catch (Exception e) {

                File file1 = new File(movieList.get(0));
                File file2 = new File(movieList.get(1));
                Logger.INSTANCE.addError("int " + file1.getName() + " and " + file2.getName() + " " + e);
                error = true;
            }
            catch (Error e) {

                Logger.INSTANCE.addError("Caught error exception: " + e.getMessage());
                throw e;
            }

            if (error) {

                // The post-decrement in the condition visits size-1 down to 0; a size of 3 gives
                // 2, 1, 0. For a MKDIR entry, File.delete only removes an empty directory, so
                // files recorded after it are deleted first.
                for (int index = mergeActionList.size(); 0 < index--; ) {

                    MergeAction mergeAction = mergeActionList.get(index);
                    File file = new File(mergeAction.getPath());
                    if (MergeActionType.MKDIR == mergeAction.getType()) {
                        file.delete();
                    }
                    else if (MergeActionType.CREATE == mergeAction.getType()
                        || MergeActionType.MOVE == mergeAction.getType()
                        || MergeActionType.COPY == mergeAction.getType()) {

                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    Logger.INSTANCE.add("deleted " + file);
                }
            }

            // Cleared after both success and handled failure.
            sourceFilename = null;
        }
    }

    private void MergeSplit() throws IOException, Exception, InterruptedException {

        // The output name comes from the first movie. "/clips/A_1.mov" gives "A_1", and the digit
        // after "_" strips it to "A", then "A_merged.mov". "/clips/A.mov" has no underscore and
        // also gives "A_merged.mov".
        String destinationFilename = movieList.get(0);
        File file = new File(destinationFilename);

        String basename = file.getName();

        int pos = basename.lastIndexOf('.');
        if (-1 < pos) {
            basename = basename.substring(0, pos);
        }
        pos = basename.lastIndexOf('_');
        if (-1 < pos) {
            char character = basename.charAt(pos + 1);
            if ('0' <= character && '9' >= character) {
                basename = basename.substring(0, pos);
            }
        }

        basename = basename + "_merged.mov";

        // The merged movie is placed in the first source's directory.
        file = new File(file.getParent(), basename);

        destinationFilename = file.getPath();
        // A size split names the parts after the first "X_merged_1.mov", "X_merged_2.mov" and so on.
        String mergedFilename = destinationFilename;
        // Zero until the first writer opens, so the first part keeps the plain "_merged.mov" name.
        int partCount = 0;

        // Running frame count for timecodes. It starts at the first source's first timecode
        // sample, rises by one per video sample written, and carries across sources and parts.
        int framecount = 0;
        // Both infos are taken once from the first source that supplies them and are then reused
        // for every writer.
        TimecodeInfo timecodeInfo = null;
        FrameInfo frameInfo = null;
        // Timestamp given to each closed part, taken from the first source's last-modified time.
        // Each split then advances it by that part's duration.
        long destinationDateTimeStamp = 0;

        int[] mediaSampleDuration = new int[1];
        ArrayList<MediaSampleData> soundMediaSampleDataList = new ArrayList<MediaSampleData>();

        long movieSize = 0;
        long lastMovieSize = 0; 
        FileTypeMOV reader = null;
        FileTypeMOV writer = null;

        try {

            finalCutXmlData = new FinalCutXmlData();
            finalCutXmlData.setFilenameTemplate(destinationFilename);
            
            int sourceFileIndex = 0;

            for (String movieFilename : movieList) {

                reader = new FileTypeMOV();
                reader.open(movieFilename);
                sourceFilename = movieFilename;

                Logger.INSTANCE.add("opened source movie " + movieFilename);

                // Only the first source sets the timestamp. A value of 0 from lastModified means
                // it could not be read, and timestamping is later skipped.
                if (0 == sourceFileIndex) {

                    File srcFile = new File(movieFilename);
                    destinationDateTimeStamp = srcFile.lastModified();
                    if (0 == destinationDateTimeStamp) {
                        Logger.INSTANCE.addError("failed to obtain source movie last modified date/time");
                    }
                }

                if (null == frameInfo) {
                    frameInfo = reader.getFrameInfo();
                }

                // A null frame info means no video track, and the merge stops with an exception.
                if (null != frameInfo) {

                    // Only the listed video data formats are merged; any other format throws.
                    switch (frameInfo.getDataFormatType()) {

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
                            // the source rate, from this movie's own info that is not retimed
                            finalCutXmlData.setFrameRate(reader.getFrameInfo().getTimeScale(), reader.getFrameInfo().getFrameDuration());

                            // Frame rate change requested in the project settings?
                            int tgtRate  = ProjectSettings.INSTANCE.getFrameRateNumerator();
                            int tgtScale = ProjectSettings.INSTANCE.getFrameRateDenominator();
                            // A change is requested only when both the project numerator and
                            // denominator are positive.
                            if ( 0 < tgtRate && 0 < tgtScale ) {
                                int srcRate  = frameInfo.getTimeScale();
                                int srcScale = frameInfo.getFrameDuration();
                                String srcRateText;
                                String tgtRateText;
                                // The rate is compared as text, so 30000/1001 prints "29.97fps"
                                // and 25/1 prints "25fps". Rates that agree to two decimals count
                                // as unchanged.
                                float frameRate = (float )srcRate / (float)srcScale;
                                if ( frameRate == (int )frameRate ) {
                                    srcRateText = String.format("%dfps", (int )frameRate);
                                }
                                else {
                                    srcRateText = String.format("%.2ffps", frameRate);
                                }
                                frameRate = (float )tgtRate / (float)tgtScale;
                                if ( frameRate == (int )frameRate ) {
                                    tgtRateText = String.format("%dfps", (int )frameRate);
                                }
                                else {
                                    tgtRateText = String.format("%.2ffps", frameRate);
                                }
                                if ( !(tgtRateText.equals(srcRateText)) ) {
                                    // Only progressive may have the timeScale changed.
                                    if ( frameInfo.getFieldType() == eFieldType.kFieldTypeProgressive ) { 
                                        String message = "changing frame rate from "; message += srcRateText;
                                                               message += " to ";     message += tgtRateText;
                                        Logger.INSTANCE.add(message);
                                        // Instruct the reader to convert the timeScale
                                        frameInfo.setFrameRate(ProjectSettings.INSTANCE.getFrameRateNumerator(),
                                                               ProjectSettings.INSTANCE.getFrameRateDenominator() );
                                        // The modified frameInfo is the same object later handed
                                        // to each writer, so the outputs carry the target rate.
                                        reader.setFrameInfo(frameInfo);
                                    }
                                    else {
                                        Logger.INSTANCE.add("unable to change the frame rate of INTERLACED movie");
                                    }
                                } // Frame rate actually changed?
                            } // Frame rate change enabled?
                            
                            // Sound is optional; when present, only the three listed formats are
                            // accepted.
                            SoundInfo soundInfo = reader.getSoundInfo();
                            if (null != soundInfo) {

                                switch (soundInfo.getDataFormatType()) {

                                    case kDataFormatTypeLPCM:
                                    case kDataFormatTypeTWOS:
                                    case kDataFormatTypeSOWT:
                                        break;
                                    default:
                                        throw new Exception("unsupported audio compression in movie " + movieFilename);
                                }
                            }

                            // Taken once; later sources do not reset framecount, so timecode
                            // continues from the frames already written.
                            if (null == timecodeInfo) {

                                timecodeInfo = reader.getTimecodeInfo();
                                if (null == timecodeInfo) {

                                    Boolean dropFrame = false;

                                    // Without a timecode track, one is built from the frame rate
                                    // rounded up. 30000/1001 gives 30 frames with drop frame;
                                    // 60000/1001 gives 60 with drop frame; 24000/1001 gives 24 and
                                    // 25/1 stays 25, both without drop frame.
                                    int frameRate = (frameInfo.getTimeScale() + frameInfo.getFrameDuration() - 1) / frameInfo.getFrameDuration();
                                    // The remainder test limits drop frame to fractional rates.
                                    // 30000 % 1001 is non-zero, so 30000/1001 gets drop frame,
                                    // while 30/1 does not.
                                    if ((30 == frameRate || 60 == frameRate) && (0 != frameInfo.getTimeScale() % frameInfo.getFrameDuration())) {

                                        dropFrame = true;
                                    }

                                    timecodeInfo = new TimecodeInfo(frameRate, dropFrame, false);
                                }
                                else {

                                    // When a timecode track exists, the starting count comes from
                                    // its first sample.
                                    byte[] buffer = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                                    ByteBuffer bb = ByteBuffer.wrap(buffer);
                                    framecount = bb.getInt();
                                }
                            }

                            // A disabled or missing track keeps duration 0, so the copy loop never
                            // reads it.
                            long soundDuration = 0;
                            long videoDuration = 0;

                            if (null != soundInfo && reader.isTrackEnabled(FileTypeMOV.TrackType.kTrackTypeSound)) {
                                soundDuration = reader.getMediaDuration(FileTypeMOV.TrackType.kTrackTypeSound);
                            }

                            if (reader.isTrackEnabled(FileTypeMOV.TrackType.kTrackTypeVideo)) {
                                videoDuration = reader.getMediaDuration(FileTypeMOV.TrackType.kTrackTypeVideo);
                            }

                            // Both time scales are in media units per second and size the
                            // half-second chunks below.
                            int soundTimeScale = reader.getMediaTimeScale(FileTypeMOV.TrackType.kTrackTypeSound);
                            int videoTimeScale = reader.getMediaTimeScale(FileTypeMOV.TrackType.kTrackTypeVideo);

                            long soundMediaPosition = 0;
                            long videoMediaPosition = 0;

                            // Sound and video are interleaved in roughly half-second chunks until
                            // both tracks reach their durations.
                            while(soundMediaPosition < soundDuration || videoMediaPosition < videoDuration) {

                                // Cancellation is checked once per chunk and surfaces to Execute
                                // as an InterruptedException.
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException();
                                }

                                // The writer is null at the start and after each size split, so a
                                // new part opens here.
                                if (null == writer) {
                                    
                                    byte[] buffer = new byte[4];
                                    ByteBuffer bb = ByteBuffer.wrap(buffer);

                                    Timecode timecode = Timecode.fromFrameCount(framecount, timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame().booleanValue());

                                    // The counter form packs hours, minutes, seconds and frames
                                    // into one byte each. Otherwise the frame count is written as
                                    // a 4-byte big-endian int.
                                    if (timecodeInfo.isCounter()) {

                                        bb.put((byte)(timecode.getHours() & 0xFF));
                                        bb.put((byte)(timecode.getMinutes() & 0x7F));
                                        bb.put((byte)(timecode.getSeconds() & 0xFF));
                                        bb.put((byte)(timecode.getFrames() & 0xFF));
                                    }
                                    else {
                                        bb.putInt(framecount);
                                    }

                                    if (0 < partCount) {
                                        // The substring drops the 4-character ".mov". With
                                        // partCount 1, "/clips/A_merged.mov" becomes
                                        // "/clips/A_merged_1.mov".
                                        destinationFilename = mergedFilename.substring(0, mergedFilename.length() - 4) + "_" + partCount + ".mov";
                                    }
                                    partCount++;
                                    writer = new FileTypeMOV();
                                    writer.create(destinationFilename);
                                    writer.addTrack(FileTypeMOV.TrackType.kTrackTypeVideo);
                                    if (null != soundInfo) {
                                        writer.addTrack(FileTypeMOV.TrackType.kTrackTypeSound);
                                    }
                                    writer.addTrack(FileTypeMOV.TrackType.kTrackTypeTimecode);
                                    // Links video track 0 to timecode track 0 so the video is tied
                                    // to the timecode.
                                    writer.addTrackReference(FileTypeMOV.TrackType.kTrackTypeVideo, 0, FileTypeMOV.TrackType.kTrackTypeTimecode, 0);
                                    
                                    writer.setFrameInfo(frameInfo);
                                    writer.setSoundInfo(soundInfo);
                                    writer.setTimecodeInfo(timecodeInfo);
                                    
                                    // Write the first timecode media sample.
                                    writer.addMediaSample(TrackType.kTrackTypeTimecode, buffer, 1);

                                    // Recorded before any samples are added, so a failure later on
                                    // still deletes this part.
                                    mergeActionList.add(new MergeAction(MergeActionType.CREATE, destinationFilename));
                                    Logger.INSTANCE.add("created destination movie " + destinationFilename);

                                    // Both sizes are zeroed because a new writer starts its size
                                    // count afresh.
                                    lastMovieSize = 0;
                                    movieSize = 0;
                                    finalCutXmlData.setInPoint(timecode);
                                }

                                int soundBufferSize = 0;

                                if (null != soundInfo) {

                                    // Half the sound time scale is half a second. At 48000 a chunk
                                    // spans 24000 units, clamped to the track duration.
                                    long endPosition = Math.min(soundMediaPosition + (soundTimeScale >>> 1), soundDuration);

                                    while(soundMediaPosition < endPosition) {

                                        byte[] buffer = reader.getMediaSample(TrackType.kTrackTypeSound, soundMediaPosition, mediaSampleDuration);
                                        soundMediaSampleDataList.add(new MediaSampleData(buffer, mediaSampleDuration[0]));
                                        soundBufferSize += buffer.length;

                                        // A zero duration would leave the position unchanged and
                                        // loop forever.
                                        if (1 > mediaSampleDuration[0]) {
                                            throw new Exception("zero length sound media sample duration");
                                        }

                                        soundMediaPosition += mediaSampleDuration[0];
                                    }

                                    // Samples are joined into one buffer and written as one call,
                                    // and the list is cleared for the next chunk.
                                    if (0 < soundMediaSampleDataList.size()) {

                                        byte[] buffer = new byte[soundBufferSize];
                                        int offset = 0;
                                        for (MediaSampleData mediaSampleData : soundMediaSampleDataList) {

                                            System.arraycopy(mediaSampleData.data, 0, buffer, offset, mediaSampleData.data.length);
                                            offset += mediaSampleData.data.length;
                                        }

                                        // Bytes per sample frame is channels × bits ÷ 8, with ×
                                        // binding before >>>. Two channels at 16 bits give 4
                                        // bytes, so a 96000-byte buffer holds 24000 samples.
                                        int soundMediaSampleCount = soundBufferSize / (soundInfo.getChannelCount() * soundInfo.getBitsPerSample() >>> 3);
                                        writer.addMediaSample(TrackType.kTrackTypeSound, buffer, soundMediaSampleCount);

                                        soundMediaSampleDataList.clear();
                                    }
                                }

                                // Half the video time scale, rounded up. A time scale of 25 gives
                                // chunks of 13 units.
                                long endPosition = Math.min(videoMediaPosition + ((videoTimeScale + 1) / 2), videoDuration);
                                int videoBufferSize = 0;

                                while(videoMediaPosition < endPosition) {

                                    byte[] buffer = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeVideo, videoMediaPosition, mediaSampleDuration);
                                    videoBufferSize += buffer.length;

                                    if (1 > mediaSampleDuration[0]) {
                                        throw new Exception("zero length video media sample duration");
                                    }

                                    // Each video sample is written with duration 1, and framecount
                                    // advances in step.
                                    writer.addMediaSample(TrackType.kTrackTypeVideo, buffer, 1);

                                    videoMediaPosition += mediaSampleDuration[0];
                                    framecount++;
                                }

                                // bytesWritten grows by the size gained since the previous chunk,
                                // not by the total.
                                lastMovieSize = movieSize;
                                movieSize = writer.getMovieSize();

                                synchronized(this) {
                                    bytesWritten += movieSize - lastMovieSize;
                                }

                                // The chunk just written is counted again as an allowance for the
                                // next one. For example, with a limit of 4000 MB, a movie size of
                                // 3900 MB plus a 120 MB chunk triggers the split.
                                if (ProjectSettings.INSTANCE.getMaxFileSize() <= movieSize + soundBufferSize + videoBufferSize) {

                                    writer.close();

                                    // Set the last modified date/time.
                                    if (0 != destinationDateTimeStamp) {
                                        file = new File(destinationFilename);
                                        if (!file.setLastModified(destinationDateTimeStamp)) {
                                            Logger.INSTANCE.addError("failed to set last modified date/time on " + file);
                                        }

                                        // Update the next file's last modified date/time.
                                        long delta = (writer.getMovieDuration() * 1000) / writer.getMovieTimeScale();
                                        destinationDateTimeStamp += delta;
                                    }
                                    else {
                                        Logger.INSTANCE.addDebug("unable to change destination movie last modified date/time");
                                    }

                                    writer = null;
                                    
                                    // The out point is the frame count reached after this part's
                                    // last video sample.
                                    finalCutXmlData.setOutPoint(Timecode.fromFrameCount(framecount, timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame().booleanValue() ));
                                }
                            }

                            // The reader is nulled after closing so the finally block does not
                            // close it again.
                            reader.close();
                            reader = null;
                            
                            sourceFileIndex++;
                        }
                        break;
                        default:
                        {
                            throw new Exception("unsupported video compression in movie " + movieFilename);
                        }
                    }
                }
                else {

                    throw new Exception("video track not found in movie " + movieFilename);
                }
            }

            // A part still open when the sources run out is closed here. Its timestamp is set, but
            // not advanced, since no further part follows.
            if (null != writer) {

                writer.close();

                // Set the last modified date/time.
                if (0 != destinationDateTimeStamp) {
                    file = new File(destinationFilename);
                    if (!file.setLastModified(destinationDateTimeStamp)) {
                        Logger.INSTANCE.addError("failed to set last modified date/time on " + file);
                    }
                }
                
                writer = null;
                finalCutXmlData.setOutPoint(Timecode.fromFrameCount(framecount, timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame().booleanValue() ));
            }
        }
        finally {

            // On an exception, whatever reader or writer is still open gets closed.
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

        // True only when Create accepted a pair.
        return !movieList.isEmpty();
    }

    @Override
    public long getSize() {

        // Zero when Create rejected the pair.
        return jobSize;
    }

    @Override
    public long getBytesWritten() {

        // Reads the counter that MergeSplit increases inside a synchronized block.
        return bytesWritten;
    }

    @Override
    public String getSourceFilename() {

        // Non-null only while Execute is reading a source.
        return sourceFilename;
    }

    @Override
    public String toString() {

        // Produces "destination:(path)" followed by ",path" per movie, or ",(no movies)", then a
        // closing "]".
        String text = "destination:(" + destinationPath + ")";
        if (!movieList.isEmpty()) {

            for (String filename : movieList) {
                text += "," + filename.toString();
            }
        }
        else {
            text += ",(no movies)";
        }

        text += "]";

        return text;
    }

    /**
     * Repeats Create's reads of frame info and starting frame counts for a fixed file pair,
     * printing any IOException.
     */
    public static void main(String[] args) {

        File file1 = new File("/media/psf/Home/Documents/dev/sample_vendor/testing/ProResTransfer/flatten/CLIP0000033.mov");
        File file2 = new File("/media/psf/Home/Documents/dev/sample_vendor/testing/ProResTransfer/flatten/CLIP0000033_1.mov");

        file1.getPath();

        try {

            int frameCount1 = -1;
            int frameCount2 = -1;

            FileTypeMOV reader = new FileTypeMOV();
            reader.open(file1.getPath());

            FrameInfo frameInfo1 = reader.getFrameInfo();
            TimecodeInfo timecodeInfo1 = reader.getTimecodeInfo();
            if (null != timecodeInfo1) {

                int[] mediaSampleDuration = new int[1];
                byte[] buffer = reader.getMediaSample(TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                ByteBuffer bb = ByteBuffer.wrap(buffer);
                frameCount1 = bb.getInt();
            }                    
            reader.close();

            reader = new FileTypeMOV();
            reader.open(file2.getPath());

            FrameInfo frameInfo2 = reader.getFrameInfo();
            TimecodeInfo timecodeInfo2 = reader.getTimecodeInfo();
            if (null != timecodeInfo2) {

                int[] mediaSampleDuration = new int[1];
                byte[] buffer = reader.getMediaSample(TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
                ByteBuffer bb = ByteBuffer.wrap(buffer);
                frameCount2 = bb.getInt();
            }
            reader.close();
        }
        catch(IOException e) {
            System.out.println(e);
        }
    }
}
