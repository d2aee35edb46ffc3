package com.obvozo.prorestransfer;

import com.obvozo.frameData.FileTypeMOV;
import com.obvozo.frameData.FileTypeMOV.TrackType;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.FrameInfo.eFieldType;
import com.obvozo.frameData.SoundInfo;
import com.obvozo.frameData.TimecodeInfo;
import com.obvozo.markerinoutconversionlib.finalcutxmlconverterrtn;
import com.obvozo.utility.Timecode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Job for one source folder. MOV sequences are merged and then split into files under the maximum
 * size, other files are copied, and subfolders become child jobs. Every destination action is
 * recorded so a failure can be undone.
 */
public class MergeJob implements JobStrategy {
	/**
	 * 1 MiB, used as the copy buffer size.
	 */
	final private static long MEGABYTE = 1L << 20;

	private ArrayList<JobStrategy> jobList = new ArrayList<JobStrategy>();
	private ArrayList<FilenameTemplate> movieList = new ArrayList<FilenameTemplate>();
	private ArrayList<String> ancillaryFileList = new ArrayList<String>();
	private String destinationPath;
	private long jobSize;
	private long bytesWritten;
	private ArrayList<MergeAction> mergeActionList;
	private ArrayList<FinalCutXmlData> finalCutXmlDataList = new ArrayList<FinalCutXmlData>();
	private String sourceFilename;

	public void Create(String sourcePath, String destinationPath) {
		
		//store the destination path
		this.destinationPath = destinationPath;
		
		//get reference to source folder
		File sourceDir;
		sourceDir = new File(sourcePath);
		try {
			//for every element in the source folder
			File[] sourceDirList = sourceDir.listFiles();
			if (null == sourceDirList) throw new IOException("unable to read " + sourceDir);
			for(File sourceFile : sourceDirList) {
				if (!sourceFile.isHidden()){
					//if element is a file
					if (sourceFile.isFile()){
						if (!sourceFile.getName().startsWith(".")){
							//get the extension
							String sourceFilename = sourceFile.toString();
							String extension = "";
							int pos = sourceFilename.lastIndexOf('.');
							if (-1<pos) {
								extension = sourceFilename.substring(pos);
								extension = extension.toLowerCase();
							}
							//if it's a MOV file
							if (extension.equals(".mov")){
								//create filename template string
								FilenameTemplate fnt = new FilenameTemplate(sourceFilename);
								
								//check other movies for duplicate templates
								Boolean duplicate = false;
								String template = fnt.getTemplate();
								for (FilenameTemplate otherFnt:movieList){
									
									//keep the sequence with the lowest start index
									if(template.equals(otherFnt.getTemplate())){
										if (otherFnt.getStartIndex()>fnt.getStartIndex()) {
											// The break right after the remove ends the loop
											// before the iterator is used again. The new template
											// is then added, because duplicate stays false.
											jobSize = jobSize - otherFnt.getSequenceSize();
											movieList.remove(otherFnt);
										} else {
											duplicate = true;
										}
										//get out of for(;;) loop
										break;
									}
								}
								if (!duplicate){
									//increment job size and add to job list
									jobSize = jobSize + fnt.getSequenceSize();
									movieList.add(fnt);
								}
							} else {
								//increment job size and add to ancillary list
								jobSize = jobSize + sourceFile.length();
								ancillaryFileList.add(sourceFilename);
								
								//while we are here check BAD_CLIPS option
								if(ProjectSettings.INSTANCE.getSeparateBadClips()){
									if (extension.equals(".xml")){
										try {
											File xmlFile = new File(sourceFilename);
											DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
											// These features stop the parser from loading external
											// entities and the external DTD.
											dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
											dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
											dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
											DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
											
											Document doc = dBuilder.parse(xmlFile);
											
											// <bad>yes</bad>
											int length = doc.getElementsByTagName("bad").getLength();
											if (0!=length) {
							                    Node badNode = doc.getElementsByTagName("bad").item(0);
							                    String badTextContent = badNode.getTextContent();
							                    if (badTextContent.equalsIgnoreCase("yes")) {
							                    	//if metadata includes '<bad>yes</bad>' then setup alternate file destination 
							                    	String newPath = "";
							                    	// The destination is re-rooted under the BAD_CLIPS
							                    	// folder, for example parent "/out" and destination
							                    	// "/out/card1" give "/bad/card1". This changes the
							                    	// destination for the whole folder.
							                    	int offset = ProjectSettings.INSTANCE.getDestinationParentFolder().length();
							                    	if (destinationPath.length()>offset){
							                    		newPath = destinationPath.substring(offset);
							                    	}
							                    	xmlFile = new File(ProjectSettings.INSTANCE.getDestinationParentFolderBadClips());
							                    	if (newPath.length()>0) {
							                    		xmlFile = new File(xmlFile.getPath(),newPath);
							                    	}
							    		            this.destinationPath = xmlFile.getPath();
							                    }
											}
										}catch(Exception e){
											Logger.INSTANCE.addWarning("exception parsing XML file " + sourceFilename);
										}
									}
								}
							}
						}
					}
					
					if (sourceFile.isDirectory()){
						if (!sourceFile.getName().startsWith("$") &&
							 !sourceFile.getName().startsWith(".")){
							// `./destintionPath` may be same as `./sourcePath` so ignore
							File destinationDir = new File(destinationPath);
							
							// Skips the destination folder when it lies inside the source folder.
							if (!destinationDir.equals(sourceFile)) {

								//add child folders to job list
								destinationDir = new File(destinationPath,sourceFile.getName());
								//recursive call to build subfolder lists
								JobStrategy newJob = new MergeJob();
								newJob.Create(sourceFile.toString(), destinationDir.getPath());
								//if job contains MOV files, add it to our job list
								if (newJob.hasMovies()){
									this.jobList.add(newJob);
								}	
							}
						}
					}
				}
			}
			if (!movieList.isEmpty()) {
				//Log the job
				String text = "found " + movieList.size() + " movie sequence";
				if (1!=movieList.size()){
					text = text + "s";
				}
				if (!ancillaryFileList.isEmpty()){
					text = text + " and " + ancillaryFileList.size() + " support file";
					if (1!=ancillaryFileList.size()){
						text = text + "s";
					}
				}
				text = text + " in " + sourceDir.toString();
				Logger.INSTANCE.add(text);
			}
			
		} catch (IOException e) {
			// Any IOException leaves this job empty, so the folder is skipped.
			jobList.clear();
			movieList.clear();
			ancillaryFileList.clear();
			this.destinationPath = null;
			jobSize = 0;
			Logger.INSTANCE.add("skipping source folder due to error " + sourceDir);
		}
	}
	
	@Override
	public void Execute() {
		
		bytesWritten = 0;

		mergeActionList = new ArrayList<MergeAction>();
		
		if (!movieList.isEmpty()){
			//merge/split the MOV files
			Boolean error = false;
			for (FilenameTemplate filenameTemplate : movieList){
				int firstEntry = finalCutXmlDataList.size();
				try {
					//convert MOV files
					MergeSplit(filenameTemplate);
					
				} catch (InterruptedException | java.nio.channels.ClosedChannelException e) {
					// a cancel that lands in a file read closes the channel
					Logger.INSTANCE.add("operation aborted by user");
					error = true;
					break;
					
				} catch (IOException e) {
					String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex());
					File f = new File(filename);
					Logger.INSTANCE.addError("failed to merge " + f.getParent() + " " + e);
					error = true;
					break;
					
				} catch (Exception e) {
					String filename = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex());
					File f = new File(filename);
					Logger.INSTANCE.addError("in " + f.getParent() + " " + e.getMessage());
					error = true;
					break;
				} catch (Error e) {
					Logger.INSTANCE.addError("Caught error exception: " + e.getMessage());
					throw e;
				}
				//generate job for BAD_CLIPS subfolders if spanned
				if (!error){
					// After a movie merges, the parent folder name is read as a template. A name
					// ending "_%01d" with start index 1 or 2 creates a MergeSpanJob for each
					// collected track.
					FilenameTemplate fnt;
					File fn = new File(filenameTemplate.getTemplate());
					String filename = fn.getAbsoluteFile().getParent();
					
					try {
						fnt = new FilenameTemplate(filename);
						if(fnt.getTemplate().endsWith("_%01d")){
							int startNum = fnt.getStartIndex();
							if(1 == startNum || 2 == startNum) {
								for (FinalCutXmlData e:finalCutXmlDataList.subList(firstEntry, finalCutXmlDataList.size())) {
									JobStrategy newJob = new MergeSpanJob();
									newJob.Create(e.getFilenameTemplate(),destinationPath);
									//if job contains MOV files, add it to our job list
									if (newJob.hasMovies()){
										this.jobList.add(newJob);
									}	
								}
							}
						}
					} catch (IOException e) {
						Logger.INSTANCE.addError("failed to create 'BAD_CLIPS' folder");
					}
				}
			}
			
			//now copy ancillary files
			if (!ancillaryFileList.isEmpty() && !error){
				// One buffer is shared by all copies in this folder.
				byte[] bytes = new byte[(int) MEGABYTE];
				for (String sourceFilename : ancillaryFileList){
					//get reference to source file
					File sourceFile = new File(sourceFilename);
					this.sourceFilename = sourceFilename;

					//create reference to destination file
					File destinationFile = new File(destinationPath, sourceFile.getName());
					
					//test is destination file already exists
					destinationFile = new File(getUniqueFilename(destinationFile.getPath()));

					InputStream sourceStream = null;
					OutputStream destinationStream = null;
					try {
						//record the copy so it can be reverted on error
						mergeActionList.add(new MergeAction(MergeActionType.COPY, destinationFile.getPath()));
						
						sourceStream = new FileInputStream(sourceFile);
						destinationStream = new FileOutputStream(destinationFile);
						
						int bytesRead;
						bytesRead = sourceStream.read(bytes);
						while(0<bytesRead){
							if (Thread.currentThread().isInterrupted()) {
								throw new InterruptedException();
							}
							destinationStream.write(bytes, 0, bytesRead);
							synchronized (this){
								bytesWritten += bytesRead;
							}
							bytesRead = sourceStream.read(bytes);
						}
						//close the streams
						destinationStream.close();
						destinationStream = null;
						sourceStream.close();
						sourceStream = null;
						
						//set the last modified date to origional value
						boolean success = destinationFile.setLastModified(sourceFile.lastModified());
						if (!success){
							Logger.INSTANCE.addWarning("failed to set modifed time on " + destinationFile.getAbsolutePath());
						}
						
						//log progress
						Logger.INSTANCE.add("copied " + sourceFile);
						
						//when complete, check for XML metadata files
						String destinationFilenameXML = destinationFile.getName();
						String extension = "";
						int pos = destinationFilenameXML.lastIndexOf('.');
						if (-1<pos) {
							extension = destinationFilenameXML.substring(pos);
							extension = extension.toLowerCase();
							destinationFilenameXML = destinationFilenameXML.substring(0, pos);
						}
						
						// This relies on finalCutXmlDataList having been filled by MergeSplit, so
						// the movies must be merged before the ancillary files are copied.
						if (extension.equals(".xml")){
							//process all of the tracks from xml - source data and convert it to
							//final cut xml that has the location of the separated movies 
							finalcutxmlconverterrtn finalCutXML;
							int tracks = finalCutXmlDataList.size();
							for(int i=0;tracks>i;i++) {
								FinalCutXmlData e = finalCutXmlDataList.get(i);
								String srcMovFilename = e.getFilenameTemplate();
								// For example 24000/1001 gives "23.98".
								String curentProjectRate = String.format("%.2f", (float)e.getFrameRateNumerator() / (float)e.getFrameRateDenominator());
								String newProjectRate;
								// The project rate is used only when both parts are positive;
								// otherwise the source rate is kept.
								if((0 < ProjectSettings.INSTANCE.getFrameRateNumerator()) && (0 < ProjectSettings.INSTANCE.getFrameRateDenominator())) {
									newProjectRate = String.format("%.2f", (float)ProjectSettings.INSTANCE.getFrameRateNumerator() / (float)ProjectSettings.INSTANCE.getFrameRateDenominator());
								}else {
									newProjectRate = curentProjectRate;
								}
								String[] Mov_name = e.getFileIndexList();
								String[] Start_TC = e.getTimecodeList();
								int[] Frame_Ct = e.getFrameCountList();
								
								finalCutXML = new finalcutxmlconverterrtn();
							
								//check if FCP 7 XML folder exists, and create output folder
								File fcpXML = new File(destinationPath, "fcp 7 xml");
								// MKDIR is recorded only when createFolders made the folder, so a
								// revert never removes a folder that already existed.
								if(createFolders(fcpXML)){mergeActionList.add(new MergeAction(MergeActionType.MKDIR, fcpXML.getPath()));}

								//create Fcp 7 Xml file
								File fcp7XmlFile = new File(fcpXML, destinationFilenameXML + "_FCP7.xml");
								mergeActionList.add(new MergeAction(MergeActionType.CREATE, fcp7XmlFile.getPath()));
						
								if(0 != finalCutXML.convertFcp7Xml(destinationFile.getPath(), fcpXML.getAbsolutePath(), 
																	srcMovFilename, curentProjectRate, newProjectRate,
																	Mov_name, Start_TC, Frame_Ct,1,i))
								{
									throw new FinalCutXmlException("failed to create FinalCut 7 XML on track " + i);
								}
									
								//check if FCP X XML folder exists, and create output folder 
								File fcpXXML = new File(destinationPath, "fcp x xml");
								if(createFolders(fcpXXML)){mergeActionList.add(new MergeAction(MergeActionType.MKDIR, fcpXXML.getPath()));}
								//create Fcpx Xml file
								File fcpxXmlFile = new File(fcpXXML,destinationFilenameXML + "_FCPX.fcpxml");
								mergeActionList.add(new MergeAction(MergeActionType.CREATE, fcpxXmlFile.getPath()));
								
								if(0 != finalCutXML.convertFcp10Xml(destinationFile.getPath(), fcpXXML.getAbsolutePath(), 
																srcMovFilename, curentProjectRate, newProjectRate,
																Mov_name, Start_TC, Frame_Ct,1,i))
								{
									throw new FinalCutXmlException("failed to create FinalCut X XML on track " + i);
								}

							}
						}
					} catch (InterruptedException e) {
						Logger.INSTANCE.add("operation aborted by user");
						error = true;
						break;
						
					} catch (IOException e) {
						Logger.INSTANCE.addError("failed to copy " + sourceFilename + " " + e);
						error = true;
						break;
						
					}catch (FinalCutXmlException e) {
						Logger.INSTANCE.addError("failed to create FCP XML files from " + sourceFilename + " " + e.getMessage());
						//file operations generate their own exception types and are handled above
						continue;
						
					} finally {
						try {
							if (null!=destinationStream) {
								destinationStream.close();
							}
							if (null!=sourceStream) {
								sourceStream.close();
							}
						} catch (IOException e) {
							//ignore errors while closing streams
						}
					}
				}
			}
				
			// Revert runs newest to oldest so files are deleted before the folders that hold them,
			// since a folder delete fails while it still has entries. The "0<i--" test visits
			// indices size-1 down to 0.
			if (error){
				//revert all destination actions from newest to oldest
				for (
					int i=mergeActionList.size();
					0<i--;
				) {
					MergeAction mergeAction = mergeActionList.get(i);
					File folder = new File(mergeAction.getPath());
					if (MergeActionType.MKDIR == mergeAction.getType()){
						folder.delete();
					} else if
					(
						(MergeActionType.CREATE == mergeAction.getType()) ||
						(MergeActionType.MOVE == mergeAction.getType()) ||
						(MergeActionType.COPY == mergeAction.getType())
					) {
						if (folder.exists()) {
							folder.delete();
						}
					}
					Logger.INSTANCE.add("deleted " + folder);
				}
			}
			//clear source name string so next read from subfolder works  
			sourceFilename = null;
		}
		
		// Subfolder jobs run after this folder's own work, even when it failed and was reverted,
		// but not after the user aborted: the interrupt stays set for the whole job.
		for (JobStrategy job : jobList) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			job.Execute();
		}
	}

	private void MergeSplit(FilenameTemplate filenameTemplate) throws IOException, Exception, InterruptedException {
		
		//Source file info
		File sourceFile = new File(filenameTemplate.getTemplate());

		//destination file info
		File destinationFile = new File(destinationPath, sourceFile.getName());
		String destinationFilenameTemplate  = destinationFile.getPath();
		long destinationDateTimeStamp = 0;
		String destinationFilename = "";

		//destination movie size/length
		long sequenceSize = filenameTemplate.getSequenceSize();
		// This is a ceiling division, for example a 5 GiB sequence with a 2 GiB maximum gives 2,
		// then 3. The count only sets the width of the index digits.
		int destinationFileCount = (int)(sequenceSize / ProjectSettings.INSTANCE.getMaxFileSize());
		if (sequenceSize > (ProjectSettings.INSTANCE.getMaxFileSize() * destinationFileCount)) {
			destinationFileCount = destinationFileCount + 1; 
		}
		
		//create destination filename template
		String extension = destinationFilenameTemplate.substring(destinationFilenameTemplate.length()-4);
		// Cuts the name at the last '%' to drop the source index specifier; without one, the
		// four-character extension is dropped.
		int pos = destinationFilenameTemplate.lastIndexOf('%');
		if (-1 < pos) {
			destinationFilenameTemplate = destinationFilenameTemplate.substring(0,pos);
		} else {
			destinationFilenameTemplate = destinationFilenameTemplate.substring(0,destinationFilenameTemplate.length()-4);
		}
		// Digit width is floor(log10(count))+1 for a count of at least 1, for example 9 gives 1
		// and 10 gives 2.
		int digitCount = (int) ((Math.log(destinationFileCount) / Math.log(10))+1);
		char lastChar = destinationFilenameTemplate.charAt(destinationFilenameTemplate.length()-1);
		// A "_" is added unless the name already ends in a space, "_" or "-".
		if ((' '!=lastChar) && ('_'!=lastChar) && ('-'!=lastChar)){
			destinationFilenameTemplate = destinationFilenameTemplate + "_";
		}
		// Example result: "/dst/clip_%s%01d.mov", which formats with track "A_" and index 3 to
		// "/dst/clip_A_3.mov".
		destinationFilenameTemplate = 
			destinationFilenameTemplate + 
			"%s" +
			"%0" +
			digitCount +
			"d" +
			extension;
		
		//create destination path
		destinationFile = new File(destinationPath);
		if (!destinationFile.exists()){
			Logger.INSTANCE.add("creating destination path " + destinationPath);
			if(createFolders(destinationFile)){mergeActionList.add(new MergeAction(MergeActionType.MKDIR, destinationPath));}
		}
		
		//variables
		int mediaSampleCount = 1;
		int startFrameCount = 0;
		int frameCount = 0;
		TimecodeInfo timecodeInfo = null;
		FrameInfo videoInfo = null;
		SoundInfo audioInfo = null;
		int soundBufferSize = 0;
		int videoBufferSize = 0;
		int[] mediaSampleDuration = new int[1];
		ArrayList<MediaSampleData> soundMediaSampleDataList = new ArrayList<MediaSampleData>();
		ArrayList<String> trackType = new ArrayList<String>();
		long movieSize = 0;
		long lastMovieSize = 0;
		// This starts at 1 and is replaced from the first source file on the first pass, which
		// widens the bound of the track loop.
		int videoTrackCount = 1; //default value
		FinalCutXmlData finalCutXmlData;
		FileTypeMOV sourceMovie = null;
		FileTypeMOV destinationMovie = null;
		try{
			
			//data types added
			trackType.add("");
		
			//loop for number of tracks
			for(int trackIndex=0;trackIndex<videoTrackCount;trackIndex++){
			
				//create a final cut XML object
				finalCutXmlData = new FinalCutXmlData();
				finalCutXmlData.setFilenameTemplate(destinationFilenameTemplate);
				int destinationFileIndex = 0;
			
				//for each source file
				for (int i=0; i<filenameTemplate.getFrameCount(); i++){
				
					//create source and destination filenames
					String sourceFilename = String.format(
						filenameTemplate.getTemplate(),
						filenameTemplate.getStartIndex()+i
					);
					
					//open source file
					sourceMovie = new FileTypeMOV();
					sourceMovie.open(sourceFilename);
					this.sourceFilename = sourceFilename;
					Logger.INSTANCE.add("opened source movie " + sourceFilename);
					
					sourceMovie.setTrackIndex(trackIndex);
					Logger.INSTANCE.add("selecting track " + trackIndex);
		
					if (0==i) {
						File f = new File(sourceFilename);
						destinationDateTimeStamp = f.lastModified();
						Logger.INSTANCE.addDebug("source movie last modified date/time:" + destinationDateTimeStamp);
						if (0==destinationDateTimeStamp) {
							Logger.INSTANCE.addError("failed to obtain source movie last modified date/time");
						}
						
						videoTrackCount = sourceMovie.getTrackCount(FileTypeMOV.TrackType.kTrackTypeVideo);
						
						if (1<videoTrackCount) {
							trackType.clear();
							trackType.add("A_");
							trackType.add("B_");
							trackType.add("C_");
							trackType.add("D_");
							trackType.add("QSLS_");
						}
					}
				
					//get video track info & check that it is supported
					if (null == videoInfo) {
						videoInfo = sourceMovie.getFrameInfo();
					}
					if (null == videoInfo) {
						throw new Exception("video track not found in movie " + sourceFilename);
					} else {
						switch (videoInfo.getDataFormatType()) {
						case kDataFormatTypeAP4X:
						case kDataFormatTypeAP4H:
						case kDataFormatTypeAPCH:
						case kDataFormatTypeAPCN:
						case kDataFormatTypeAPCO:
						case kDataFormatTypeAPCS:
							// pass
							break;
						case kDataFormatTypeAVDN220X:
						case kDataFormatTypeAVDN220:
						case kDataFormatTypeAVDN145:
						case kDataFormatTypeAVDN36:
							// pass
							break;
	
						default:
							throw new Exception("unsupported video compression in movie " + sourceFilename);
						}
						//set final cut frame rate info from the source file, whose info is not retimed
						finalCutXmlData.setFrameRate(sourceMovie.getFrameInfo().getTimeScale(),sourceMovie.getFrameInfo().getFrameDuration());
						//check for frame rate change
						int newRate = ProjectSettings.INSTANCE.getFrameRateNumerator();
						int newScale = ProjectSettings.INSTANCE.getFrameRateDenominator();
						if((0 < newRate) && (0 < newScale)){
							int frameDuration = videoInfo.getFrameDuration();
							int timeScale = videoInfo.getTimeScale();
							
							float fps = (float)timeScale / (float)frameDuration;
							String oldFRStr;
							// Rates are compared as text with two decimals, so 24000/1001 gives
							// "23.98fps" and 25/1 gives "25fps". A small float difference does not
							// count as a change.
							if (fps == (int)fps) {
								oldFRStr = String.format("%dfps",(int)fps);
							} else {
								oldFRStr = String.format("%.2ffps",fps);
							}
							
							fps = (float)newRate / (float)newScale;
							String newFRStr;
							if (fps == (int)fps) {
								newFRStr = String.format("%dfps",(int)fps);
							} else {
								newFRStr = String.format("%.2ffps",fps);
							}
							
							if (!newFRStr.equals(oldFRStr)) {
								eFieldType fieldType = videoInfo.getFieldType();
								// Only progressive video is retimed; interlaced video keeps its
								// rate.
								if (eFieldType.kFieldTypeProgressive == fieldType) {
									String msg = "changing frame rate from ";
									msg = msg + oldFRStr;
									msg = msg + " to ";
									msg = msg + newFRStr;
									Logger.INSTANCE.add(msg);
									videoInfo.setFrameRate(ProjectSettings.INSTANCE.getFrameRateNumerator(), ProjectSettings.INSTANCE.getFrameRateDenominator());
									sourceMovie.setFrameInfo(videoInfo);
								} else {
									Logger.INSTANCE.add("unable to change the frame rate of INTERLACED movie");
								}
							}
						}
					}
				
					//get audio track info and check that it is supported
					audioInfo = sourceMovie.getSoundInfo();
					if (null != audioInfo) {
						switch (audioInfo.getDataFormatType()) {
						case kDataFormatTypeLPCM:
						case kDataFormatTypeTWOS:
						case kDataFormatTypeSOWT:
							//pass
							break;
	
						default:
							throw new Exception("unsupported audio compression in movie " + sourceFilename);
						}
					} 
				
					//get time code track info
					if (null == timecodeInfo) { 
						timecodeInfo = sourceMovie.getTimecodeInfo();
						if (null == timecodeInfo) {
							//no timecode track so one will be generated
							//using frame duration and time scale from video track
							Boolean isDropFrame = false;
							// Fractional rates round up, 24000/1001 to 24 and 30000/1001 to 30.
							// Only 30000/1001 and 60000/1001 are treated as drop frame.
							int numberOfFrames = (videoInfo.getTimeScale() + videoInfo.getFrameDuration() - 1) / videoInfo.getFrameDuration();
							if (((30==numberOfFrames) || (60==numberOfFrames)) && (0 != videoInfo.getTimeScale() % videoInfo.getFrameDuration())){
								isDropFrame = true;
							} 
							timecodeInfo = new TimecodeInfo(numberOfFrames,isDropFrame,false);
						} else {
							//get first frame counter
							byte[] bytes = sourceMovie.getMediaSample(TrackType.kTrackTypeTimecode, 0, mediaSampleDuration);
							ByteBuffer bb = ByteBuffer.wrap(bytes);
							startFrameCount = bb.getInt();
							frameCount = startFrameCount;
						}
					}
				
					long soundMediaDuration = 0;
					long videoMediaDuration = 0;
					// A disabled or absent track keeps a duration of 0, so the loop below advances
					// only the tracks present.
					if (audioInfo!=null && sourceMovie.isTrackEnabled(TrackType.kTrackTypeSound)) {
						soundMediaDuration = sourceMovie.getMediaDuration(TrackType.kTrackTypeSound);
					}
					if (sourceMovie.isTrackEnabled(TrackType.kTrackTypeVideo)) {
						videoMediaDuration = sourceMovie.getMediaDuration(TrackType.kTrackTypeVideo);
					}
					int audioTimeScale = sourceMovie.getMediaTimeScale(TrackType.kTrackTypeSound);
					int videoTimeScale = sourceMovie.getMediaTimeScale(TrackType.kTrackTypeVideo);
					long soundMediaPosition = 0;
					long videoMediaPosition = 0;
					// Each pass writes about half a second of sound, then about half a second of
					// video, interleaving them until both are used up.
					while ((soundMediaPosition<soundMediaDuration) ||
							 (videoMediaPosition<videoMediaDuration)
					) {
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException();
						}

						// A destination file is opened lazily. Its timecode sample comes from the
						// running frameCount, so every split file continues the timecode of the
						// one before it.
						if (null == destinationMovie) {
							byte[] value = new byte[mediaSampleCount*4];
							ByteBuffer tcBytes = ByteBuffer.wrap(value);
							
							Timecode timecode = Timecode.fromFrameCount(
								frameCount,
								timecodeInfo.getNumberOfFrames(),
								timecodeInfo.isDropFrame()
							);
							if (timecodeInfo.isCounter()) {
								tcBytes.put((byte) ( (timecode.getHours()&0xFF) ));
								tcBytes.put((byte) ( (timecode.getMinutes()&0x007F) ));
								tcBytes.put((byte) ( (timecode.getSeconds()&0x00FF) ));
								tcBytes.put((byte) ( (timecode.getFrames()&0x00FF) ));
							} else {
								tcBytes.putInt(frameCount);
							}

							//create destination path
							File destinationFolder = new File(destinationPath);
							createFolders(destinationFolder);
						
							//format name
							destinationFilename = String.format(
								destinationFilenameTemplate,
								trackType.get(trackIndex),		//add track type string to filename
								destinationFileIndex++
							);
							//check if the destination file already exists
							destinationFilename = getUniqueFilename(destinationFilename);
						
							//create the MOV file
							destinationMovie = new FileTypeMOV();
							destinationMovie.create(destinationFilename);
						
							//add required tracks
							destinationMovie.addTrack(TrackType.kTrackTypeVideo);
							if (null != audioInfo) {
								destinationMovie.addTrack(TrackType.kTrackTypeSound);
							}
							destinationMovie.addTrack(TrackType.kTrackTypeTimecode);
							destinationMovie.addTrackReference(TrackType.kTrackTypeVideo, 0, TrackType.kTrackTypeTimecode, 0);
						
							destinationMovie.setFrameInfo(videoInfo);
							destinationMovie.setSoundInfo(audioInfo);
							destinationMovie.setTimecodeInfo(timecodeInfo);
						
							//add tc
							destinationMovie.addMediaSample(TrackType.kTrackTypeTimecode, value, 1);
						
							mergeActionList.add(new MergeAction(MergeActionType.CREATE, destinationFilename));
							Logger.INSTANCE.add("created destination movie " + destinationFilename);
						
							lastMovieSize = 0;
							movieSize = 0;
							finalCutXmlData.setInPoint(timecode);
						}
					
						soundBufferSize = 0;
						if (null != audioInfo)  {
							//process sound first
							//process a half a seconds worth of audio media samples
							long endPosition = (soundMediaPosition + (audioTimeScale>>>1));
							endPosition = Math.min(endPosition,soundMediaDuration);
							while (soundMediaPosition<endPosition) {
								
								byte[] value = sourceMovie.getMediaSample(TrackType.kTrackTypeSound, soundMediaPosition, mediaSampleDuration);
								MediaSampleData msd = new MediaSampleData(value, mediaSampleDuration[0]);
								soundMediaSampleDataList.add(msd);
								soundBufferSize = soundBufferSize + value.length;
								
								// A zero duration would never advance the position, so it is
								// rejected to keep the loop from running forever.
								if (1 > mediaSampleDuration[0]) {
									throw new Exception("zero length sound media sample duration");
								}
								
								soundMediaPosition = soundMediaPosition + mediaSampleDuration[0];
							}
						
							if (0 < soundMediaSampleDataList.size()) {
								//read accumulated
								byte[] value = new byte[soundBufferSize];
								int offset = 0;
								for (MediaSampleData msd : soundMediaSampleDataList) {
									System.arraycopy(msd.data, 0, value, offset, msd.data.length);
									offset = offset + msd.data.length;
								}

								//write accumulated sound media samples to MOV file as a single media sample
								int mediaSampleSize = audioInfo.getChannelCount() * audioInfo.getBitsPerSample() >>> 3;
								int sampleCount = soundBufferSize / mediaSampleSize;
								destinationMovie.addMediaSample(TrackType.kTrackTypeSound, value, sampleCount);

								//clear buffer after writing
								soundMediaSampleDataList.clear();
							}
						}
					
						//process a half a seconds worth of video media samples
						int videoTimeScaleMid = (videoTimeScale +1) / 2;
						long endPositon = Math.min(videoMediaDuration, videoMediaPosition + videoTimeScaleMid);
						videoBufferSize = 0;
						while (videoMediaPosition<endPositon) {
							byte[] value = sourceMovie.getMediaSample(TrackType.kTrackTypeVideo, videoMediaPosition, mediaSampleDuration);
							videoBufferSize = videoBufferSize + value.length;
							
							if (1 > mediaSampleDuration[0]) {
								throw new Exception("zero length video media sample duration");
							}
							
							//write video media sample to MOV file
							destinationMovie.addMediaSample(TrackType.kTrackTypeVideo, value, 1);
							// frameCount drives the start timecode of the next file and the out
							// point.
							frameCount++;
							videoMediaPosition = videoMediaPosition + mediaSampleDuration[0];
						}
					
						//check for total file size
						lastMovieSize = movieSize;
						movieSize = destinationMovie.getMovieSize();
						// Synchronized because getBytesWritten reads this counter under the same
						// lock from another thread.
						synchronized (this) {
							bytesWritten += (movieSize - lastMovieSize);
						}
						
						// The group just written is used to estimate the next one: if the current
						// size plus that group would reach the maximum, this file is closed now so
						// the next group starts a new file.
						if (
								//next group would go over max
								(movieSize + soundBufferSize + videoBufferSize) >= ProjectSettings.INSTANCE.getMaxFileSize()
						) {
							//close the destination movie
							destinationMovie.close();
							
							//update the time stamp
							if (0!=destinationDateTimeStamp) {
								File f = new File(destinationFilename);
								
								//change the last modified information
								boolean set = f.setLastModified(destinationDateTimeStamp);
								if (!set) {
									Logger.INSTANCE.addError("failed to set last modified date/time on " + f);
								}
	
								//update the next date/time for next iteration (movie duration in milliseconds)
								long delta = destinationMovie.getMovieDuration() * 1000L / destinationMovie.getMovieTimeScale();
								destinationDateTimeStamp = destinationDateTimeStamp + delta; 
							} else {
								Logger.INSTANCE.addDebug("unable to change destination movie last modified date/time");
							}
						
							//create a null so that next loop will generate a new movie
							destinationMovie = null;
							// The out point is the timecode of the frame after the last one
							// written.
							finalCutXmlData.setOutPoint(
								Timecode.fromFrameCount(
									frameCount,
									timecodeInfo.getNumberOfFrames(),
									timecodeInfo.isDropFrame()
								)
							);
						}
					}
				
					//close the source movie
					sourceMovie.close();
					sourceMovie = null;
				}
				
				//optimize/finalize the destination movie
				if (null != destinationMovie) {
					destinationMovie.close();

					//update the time stamp
					if (0!=destinationDateTimeStamp) {
						File f = new File(destinationFilename);
						
						//Change the last modified information
						boolean set = f.setLastModified(destinationDateTimeStamp);
						if (!set) {
							Logger.INSTANCE.addError("failed to set last modified date/time on " + f);
						}
					}

					//create a null so that next loop will generate a new movie
					destinationMovie = null;
					finalCutXmlData.setOutPoint(
						Timecode.fromFrameCount(
							frameCount,
							timecodeInfo.getNumberOfFrames(),
							timecodeInfo.isDropFrame()
						)
					);
				}
			
				//if only one destination file was created then remove the appended index
				if (1 == destinationFileIndex) {
					sourceFile = new File(destinationFilename);
					int dotpos = destinationFilenameTemplate.lastIndexOf(".");
					String defaultExtension = destinationFilenameTemplate.substring(dotpos);
					// The "%0Nd" specifier is cut off, but "%s" is kept so the track prefix is
					// still added.
					pos = destinationFilenameTemplate.lastIndexOf("%",dotpos);
					destinationFilename = destinationFilenameTemplate.substring(0,pos);
					destinationFilename = String.format(
						destinationFilename,
						trackType.get(trackIndex)		//add track type string to end of filename
					);
					pos = destinationFilename.length();
					// Steps back over trailing spaces, "_" and "-", leaving pos on the last other
					// character.
					while(0<pos--){
						char c = destinationFilename.charAt(pos);
						if ((' '!=c) && ('_'!=c) && ('-'!=c)) break;
					}
					if (0<pos){
						destinationFile = new File(getUniqueFilename(destinationFilename.substring(0, pos + 1)+defaultExtension));
						sourceFile.renameTo(destinationFile);
						// MOVE holds the new path so a revert deletes the renamed file.
						mergeActionList.add(new MergeAction(MergeActionType.MOVE, destinationFile.getPath()));
						Logger.INSTANCE.add("renamed " + sourceFile + " to " + destinationFile);
						//change the template name in the Final cut XML object
						finalCutXmlData.setFilenameTemplate(destinationFile.getAbsolutePath());
					}
				}
				//add the final cut XML data object to the list
				finalCutXmlDataList.add(finalCutXmlData);
				
				//reset variables for next track
				frameCount = startFrameCount;
			}
		} finally {
			// On any exception, whatever movie is still open is closed here.
			if (null!=sourceMovie) {
				sourceMovie.close();
			}
			if (null!=destinationMovie) {
				destinationMovie.close();
			}
		}
	}
	
	@Override
	public Boolean hasMovies() {
		Boolean hasMovies = false;
		if (!movieList.isEmpty()){
			hasMovies = true;
		}
		if (!hasMovies){
			for(JobStrategy job : jobList) {
				if (job.hasMovies()){
					hasMovies = true;
					break;
				}
			}
		}
		return hasMovies;
	}

	@Override
	public long getSize() {
		long ret = 0;
		for(JobStrategy job : jobList) {
			ret = ret + job.getSize();
		}
		ret = ret + jobSize;

		return ret;
	}

	@Override
	public synchronized long getBytesWritten() {
		long ret = 0;
		for(JobStrategy job : jobList) {
			ret = ret + job.getBytesWritten();
		}
		ret = ret + bytesWritten;

		return ret;
	}

	@Override
	public synchronized String getSourceFilename() {
		String ret = null;
		for(JobStrategy job : jobList) {
			ret = job.getSourceFilename();
			if (null != ret){
				break;
			}
		}
		
		if (null == ret){
			ret = sourceFilename;
		}
		return ret;
	}
	
	/**
	 * Returns true only when it made the folder. An existing path must be a writable directory,
	 * otherwise IOException.
	 */
	private boolean createFolders(File folder) throws IOException {
		boolean ret = false;
		
		if (!folder.exists()) {
			folder.mkdirs();
			ret = true;
		} else {
			if (!folder.isDirectory()){
				throw new IOException("destination " + folder + " exists and is NOT a directory");
			}
			if(!folder.canWrite()){
				throw new IOException("destination " + folder + " is NOT writable");
			}
		}
		return ret;
	}
	
	/**
	 * Adds "_N" before the last dot of the name, counting from 1, for example "clip.mov" becomes
	 * "clip_1.mov", then "clip_2.mov", and "README" becomes "README_1".
	 */
	private String getUniqueFilename(String destinationFilename){
		String retString = destinationFilename;
		File file = new File(retString);
		if (file.exists()) {
			int counter = 1;
			int dot = destinationFilename.lastIndexOf('.');
			if (dot < destinationFilename.lastIndexOf(File.separatorChar)) {
				dot = destinationFilename.length();
			}
			String newDestinationFilenameTemplate = 
				destinationFilename.substring(0, dot) +
				"_%d" + 
				destinationFilename.substring(dot);
			while (true) {
				retString = String.format(newDestinationFilenameTemplate,counter++);
				file = new File(retString);
				if (!file.exists()) break;
			}
		}
		
		return retString;
	}
	
	@Override
	public String toString() {
		String ret = "destination:(" + destinationPath + ")";
		
		if (!movieList.isEmpty()){
			for(FilenameTemplate filenameTemplate : movieList){
				ret = ret + "," + filenameTemplate.toString();
			}
		} else {
			ret = ret + ",(no movies)";
		}
		
		if (!ancillaryFileList.isEmpty()){
			ret = ret + "(ancillary[";
			for(String s : ancillaryFileList) {
				ret = ret + "," + s;
			}
			ret = ret + "])";
		} else {
			ret = ret + ",(no ancillary files)";
		}

		ret = ret + ",[\n";
		if (!jobList.isEmpty()){
			for(JobStrategy job : jobList) {
				ret = ret + "\t" + job.toString() + "\n";
			}
		} else {
			ret = ret + "no subfolders";
		}
		ret = ret + "]";
		
		return ret;
	}
}
