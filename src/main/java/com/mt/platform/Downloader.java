/*
 * Downloads a versioned data file into the package's folder under external storage "Android/obb",
 * unpacks it when it is a zip, checks file sizes against the server's list, saves that list to
 * shared preferences and then restarts the app. downloadObb starts a monitor thread, which starts
 * the download thread and a message thread. The threads share totalDownloaded, fileLength,
 * connection, isDone and jsonData. When the monitor sees no progress it drops the connection, the
 * download's read throws, and the retry loop reconnects from the last written byte.
 */
package com.mt.platform;

import android.os.Environment;
import android.util.Log;

import com.mt.platform.data.DataResponse;
import com.mt.platform.data.SharedPrefManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {

		/**
		 * Base URL comes from a system property, with a default. The metadata URL is base plus
		 * package name plus DOWNLOAD_SUFFIX, e.g. package "a.b" gives
		 * ".../games/a.b/link_downloader.php".
		 */
		private String DOWNLOAD_LINK = System.getProperty("com.mt.platform.download_link", "https://downloads.example/games/");
		private String DOWNLOAD_SUFFIX = "/link_downloader.php";
		private String TAG = "DOWNLOADER (PLATFORM)";
		private HttpURLConnection connection = null;
		/**
		 * Bytes written so far. The monitor compares it across 5-second sleeps, a retry uses it as
		 * the Range start, and unpackZip divides by it for extraction progress.
		 */
		private long totalDownloaded = 0;
		/**
		 * Set only by the first connection in a run and 0 until then. The monitor keeps looping
		 * while it is 0.
		 */
		private long fileLength = 0;
		private String PACKAGE_NAME = "";
		private String VERSION = "";
		/**
		 * Holds the "v"+VERSION object from the server, which validation and unpackZip read
		 * afterwards, so a metadata fetch must have succeeded first.
		 */
		private JSONObject jsonData = null;

		private boolean isDone = false;
		private boolean isDownloading = false;

		/**
		 * Threads start only when no download is running, but the package and version fields are
		 * overwritten on every call.
		 */
		public void downloadObb(String package_name,String version){
			PACKAGE_NAME = package_name;
			VERSION = version;
			if(!isDownloading){
				Thread monitorThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Thread download = downloadThread();
						download.start();
						//SET MESSAGE
						Thread setMessage = new Thread(new Runnable() {
							@Override
							public void run() {
								// Refreshes the on-going UI on the UI thread every 500 ms until
								// the download thread sets isDone.
								while(!isDone){
									try {Thread.sleep(500);} catch(Exception e){}
									PlatformSingleton.getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											PlatformSingleton.updateOnGoing();
										}
									});
								}
							}
						});
						setMessage.start();
						// drop the connection when no progress was made for two checks in a row
						int counter = 0;
						// Each pass samples totalDownloaded, sleeps 5 s and compares. No change,
						// or still 0, adds to counter. Disconnect happens only when counter equals
						// exactly 2, about 10 s of stall, so further disconnects need progress to
						// reset it first. The loop ends on isDone or when a known nonzero
						// fileLength is reached.
						do {
							long t = totalDownloaded;
							try {Thread.sleep(5000);} catch(Exception e){}
							if(t !=totalDownloaded && totalDownloaded != 0){
								counter = 0;
							}else{
								counter++;
							}
							Log.d(TAG, "T : "+String.valueOf(t)+" - TD : "+String.valueOf(totalDownloaded)+" - Counter : "+String.valueOf(counter));
							if(counter == 2 && connection != null){
								Log.d(TAG, "DISKONEK");
								connection.disconnect();
								connection = null;
							}
						} while (!isDone && (totalDownloaded !=fileLength || fileLength ==0));
					}
				});
				monitorThread.start();
				isDownloading = true;
			}
		}

		private Thread downloadThread(){
			return new Thread( new Runnable() {
				public void run() {
					PlatformSingleton.showOnGoing("Checking Resources . . . ");
					String dir="";
					boolean isError = true;

					try {
						Log.d(TAG, "downloading data");
						//make a new directory if current one not exists
						dir = Environment.getExternalStorageDirectory() + "/Android/obb/" +PACKAGE_NAME;
						File testDirectory = new File(dir);
						Log.d(TAG, dir);
						// mkdir creates only the last path level, so the obb folder must already
						// exist.
						if (!testDirectory.exists()){
							testDirectory.mkdir();
						}

						String fn = "";
						byte data[] = new byte[1024];
						long count;
						// Repeats the whole fetch-metadata-and-download pass, with a 2 s pause,
						// until one pass ends without an exception. There is no attempt limit.
						do{
							isError = false;
							boolean isNeedDownload = true;
							FileOutputStream fos = null;
							InputStream input = null;

							try{
								Connection con = new Connection();
								Random rand = new Random();
								int r = rand.nextInt(1000) + 1;
								long unixTime = System.currentTimeMillis() / 1000L;
								String dlUrl = DOWNLOAD_LINK+PACKAGE_NAME+DOWNLOAD_SUFFIX;
								// Makes every request URL differ by appending seconds and a random
								// 1 to 1000, e.g. time 1234 and r 56 give "?123456".
								String sUrl = dlUrl+"?"+String.valueOf(unixTime)+String.valueOf(r);
								DataResponse response = con.sendHTTPPost(sUrl, new JSONObject());
								Log.d(TAG, response.content.toString());
								JSONObject json = response.content;
								// VERSION "3" reads key "v3". A missing key throws, and the pass
								// retries.
								jsonData = json.getJSONObject("v"+VERSION);
								String url = jsonData.getString("link");
								fn = jsonData.getString("name");
								// Canonical paths reject names such as "../x" that resolve outside
								// the obb folder.
								if (!isInsideDirectory(testDirectory, fn)) {
									throw new IOException("Invalid file name : " + fn);
								}

								//remove all file excep name
								deleteAllFilesExcept(testDirectory,false,fn);

								String sObbFile = Environment.getExternalStorageDirectory() + "/Android/obb/" +PACKAGE_NAME+"/"+fn.trim();
								File obbFile = new File(sObbFile);
								// An existing file skips download when a "files" object lists,
								// under the file's own name, a size no larger than its length. A
								// missing or non-numeric entry breaks out of that object's key
								// loop.
								if (obbFile.exists() ) {
									//check corrupt file
									//compare link_downloader
									JSONArray allFiles = null;
									try {
										allFiles = jsonData.getJSONArray("files");
									} catch (JSONException e) {
									}

									if(allFiles!=null){
										for(int i = 0; i < allFiles.length(); i++){
											JSONObject jsonResult = null;
											try {
												jsonResult = allFiles.getJSONObject(i);
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
											Iterator<String> iter = jsonResult.keys();

											while(iter.hasNext()){
												String key = iter.next();
												try {
													long sizeCurre = jsonResult.getLong(obbFile.getName());
													if(obbFile.length() >=sizeCurre){
														isNeedDownload = false;
													}

												}catch (JSONException e) {
													break;
												}
											}
										}
									}


								}
								if(isNeedDownload){
									// A fresh start truncates the file. After partial progress,
									// append mode keeps the bytes already written.
									if (totalDownloaded == 0) {
										fos = new FileOutputStream(testDirectory+"/"+fn);
									}else{
										fos = new FileOutputStream(testDirectory+"/"+fn, true);
									}

									//  Open a connection to that URL.
									URL dLink = new URL(url);
									Log.d(TAG, url);
									connection = (HttpURLConnection)dLink.openConnection();
									connection.setReadTimeout(10000);
									connection.setConnectTimeout(10000);
									// Only the first connection records fileLength. A resume after
									// 4096 bytes sends "bytes=4096-", so fileLength still holds
									// the full size.
									if (totalDownloaded == 0) {
										connection.connect();
										// this will be useful so that you can show a typical 0-100% progress bar
										fileLength = connection.getContentLength();
										Log.d(TAG, "fileLength = " + fileLength);
									}else{
										// Continue Download
										Log.d(TAG, "Continue Download");
										connection.setRequestProperty("Range", "bytes=" +String.valueOf(totalDownloaded)+ "-");
										// try to continue download from the last byte
										connection.connect();
										Log.d("AsyncDownloadFile", "new download seek: " + totalDownloaded + "; lengthFile: " + fileLength);
									}

									input = connection.getInputStream();

									long startTime = -1;
									// The first chunk shows no progress because startTime is still
									// -1. After that, 512000 of 1024000 bytes shows "50.00". The
									// default locale decides the decimal separator.
									while ((count = input.read(data)) != -1) {
										totalDownloaded+=count;
										fos.write(data,0,(int)count);
										if(startTime >0){
											//convert progress to string
											float prog = (float)totalDownloaded/fileLength;
											String progS = String.format("%.2f", 100f * prog);

											PlatformSingleton.MessageDownload = "Progress : "+progS+"%\n(Don't Close The Game While Downloading.)";
										}
										startTime = System.nanoTime();
									}
									Log.d(TAG, "Finished");
									input.close();
									fos.close();
								}

							}catch(Exception ex){
								//start over
								Log.d(TAG, "Keputus Bos : "+ex.toString());
								isError = true;
								// Streams from the failed pass are closed before the next pass
								// reopens the file in append mode. totalDownloaded is kept so the
								// Range request resumes.
								try{if(fos != null) fos.close(); if(input != null) input.close();}catch (IOException e){}
								PlatformSingleton.MessageDownload = "Retrying . . .";
								try{Thread.sleep(2000);}catch (Exception e){
									Log.d(TAG, "Thread ROTO : "+e.toString());
								}
							}
						}while(isError);
						PlatformSingleton.MessageDownload = "Download Completed";
						// Zip detection is a substring test. unpackZip sets "Completed" only on
						// success, so a failed extraction skips the validation and preference
						// update below.
						if(fn.contains(".zip")){
							unpackZip(dir+"/", fn);
						}else {
							PlatformSingleton.MessageDownload = "Completed";
						}
					}catch (Exception e){
						Log.d(TAG, "exception in downloadData "+e.toString());
						e.printStackTrace();
					}

					Log.d(TAG, "AKHIR PARJALANAN");
					// Also reached after an exception outside the retry loop. isDone stops the
					// message and monitor threads, and clearing isDownloading allows a new
					// downloadObb call.
					isDone = true;
					isDownloading = false;
					PlatformSingleton.stopOnGoing();

					boolean isCorrupted = false;
					// Runs only when the message is exactly "Completed", which both the non-zip
					// branch and a successful unpackZip set.
					if(PlatformSingleton.MessageDownload.equals("Completed")){
						// update shared pref info
						JSONArray files = null;
						try {
							files = jsonData.getJSONArray("files");
						} catch (JSONException e) {
						}
						if(files!=null){
							for(int i = 0; i < files.length(); i++){
								JSONObject jsonResult = null;
								try {
									jsonResult = files.getJSONObject(i);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								// iterate over a copy of the keys, as _dt keys are added below
								List<String> keys = new ArrayList<String>();
								for (Iterator<String> k = jsonResult.keys(); k.hasNext(); ) keys.add(k.next());
								Iterator<String> iter = keys.iterator();

								while(iter.hasNext()){
									String key = iter.next();
									// Each key without "_dt" names a file in the obb folder whose
									// value is its expected size. A missing file or a different
									// length marks corruption. An existing file gets a timestamp
									// key, e.g. {"data.obb":100} gains "data.obb_dt".
									try {if(jsonResult.has(key)) {
										if(!key.contains("_dt")){
											String pathValidate = Environment.getExternalStorageDirectory() + "/Android/obb/" +PACKAGE_NAME+"/"+key;
											File obbFile = new File(pathValidate);
											if(!obbFile.exists()){
												isCorrupted = true;
											}else{
												long listedSize = jsonResult.getLong(obbFile.getName());
												if(obbFile.length() !=listedSize){
													isCorrupted = true;
												}
												jsonResult.put(obbFile.getName()+"_dt", obbFile.lastModified());
											}
											jsonData.getJSONArray("files").put(i, jsonResult);
										}
									}}catch (JSONException e) {
									}
								}
							}
						}

						//store the file list in shared preferences
						SharedPrefManager SP = new SharedPrefManager(PlatformSingleton.getActivity());
						// read may return null, so an empty object is used. "mt_files" is replaced
						// with the files array, including the "_dt" stamps.
						JSONObject jsonSP = SP.read();
						try {
							if(jsonSP == null){
								jsonSP = new JSONObject();
							}
							jsonSP.put("mt_files", jsonData.getJSONArray("files"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						SP.write(jsonSP);
					}
					// The app restarts after 2 s either way. On corruption the folder's contents
					// are deleted first, with the folder itself kept, so the next run downloads
					// again.
					if(!isCorrupted){
						PlatformSingleton.showToastLong("Restarting . . .");
					}else{
						PlatformSingleton.showToastLong("File Corrupted. Re-Downloading . . .");
						//delet dir
						File dirx = new File(dir);
						deleteDir(dirx,false);
					}
					try{Thread.sleep(2000);}catch (Exception e){}
					PlatformSingleton.restart();
				}
			});

		}

		/**
		 * Adding the separator before the prefix test stops a sibling such as ".../pkg2" from
		 * passing as inside ".../pkg".
		 */
		private boolean isInsideDirectory(File base, String name) throws IOException {
			String basePath = base.getCanonicalPath() + File.separator;
			return new File(base, name).getCanonicalPath().startsWith(basePath);
		}

		/**
		 * path must end with a separator because entry names are appended directly. On IOException
		 * it returns false and leaves the message unchanged.
		 */
		private boolean unpackZip(String path, String zipname)
		{
			InputStream is;
			ZipInputStream zis = null;
			FileOutputStream fout = null;
			try
			{
				String filename;
				is = new FileInputStream(path+ zipname);
				zis = new ZipInputStream(new BufferedInputStream(is));
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;
				long totalByte = 0;
				String targetDir = new File(path).getCanonicalPath() + File.separator;
				while ((ze = zis.getNextEntry()) != null)
				{
					filename = ze.getName();
					//skip entries that would be written outside the target folder
					if (!new File(path + filename).getCanonicalPath().startsWith(targetDir)) {
						zis.closeEntry();
						continue;
					}
					//Need to create directories if not exists, or
					//it will generate an Exception...
					if (ze.isDirectory()) {
						File fmd = new File(path + filename);
						fmd.mkdirs();
						continue;
					}
					Log.d(TAG, "Output : "+path + filename);
					// Creates parent folders because a file entry can come before its folder
					// entries.
					new File(path + filename).getParentFile().mkdirs();
					fout = new FileOutputStream(path + filename);
					while ((count = zis.read(buffer)) != -1) {
						if(!ze.isDirectory()){
							totalByte += count;
							// Progress is extracted bytes over the downloaded zip size, so
							// compressed content can go past 100%.
							float prog = (float)totalByte/totalDownloaded;
							String progS = String.format("%.2f", 100f * prog);
							PlatformSingleton.MessageDownload  = "Extracting  ... ( "+progS+"% )";
						}
						fout.write(buffer, 0, count);
					}
					fout.close();
					File validateFile = new File(path+filename);
					//compare link_downloader
					JSONArray files = null;
					try {
						files = jsonData.getJSONArray("files");
					} catch (JSONException e) {
					}
					if(files!=null){
						for(int i = 0; i < files.length(); i++){
							try{
								JSONObject json = files.getJSONObject(i);
								// Only entries whose full name is a key in some files object get a
								// "_dt" timestamp.
								if(json.has(filename)){
									json.put(filename+"_dt", validateFile.lastModified());
									jsonData.getJSONArray("files").put(i, json);
								}
							}catch (JSONException e) {
							}
						}
					}
					zis.closeEntry();
				}
				zis.close();
				//delete zip file;
				File fileZip = new File(path+zipname);
				// The zip is deleted before the file list is saved to preferences.
				fileZip.delete();

				//store the file list in shared preferences
				SharedPrefManager SP = new SharedPrefManager(PlatformSingleton.getActivity());
				JSONObject jsonSP = SP.read();
				try {
					if(jsonSP == null){
						jsonSP = new JSONObject();
					}
					jsonSP.put("mt_files", jsonData.getJSONArray("files"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SP.write(jsonSP);
				//finish
				PlatformSingleton.MessageDownload = "Completed";
				return true;
			}
			catch(IOException e) {
				e.printStackTrace();
				try{if(fout != null) fout.close(); if(zis != null) zis.close();}catch (IOException ex){}
				return false;
			}
		}


		/**
		 * Deletes each child except the one named except, using deleteDir. It returns false at the
		 * first failure and leaves the remaining children. With isDelet, dir itself is removed
		 * unless its own name matches except.
		 */
		public boolean deleteAllFilesExcept(File dir,boolean isDelet,String except) {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					if(!children[i].equalsIgnoreCase(except)){
						boolean success = deleteDir(new File(dir, children[i]),true);
						if (!success) {
							return false;
						}
					}
				}
			}

			// The directory is now empty so delete it
			if(isDelet){
				if(dir.getName().equalsIgnoreCase(except)){
					return true;
				}else{
					return dir.delete();
				}
			}else{
				return true;
			}
		}

		/**
		 * Deletes depth-first so each folder is empty before its delete call. isDelet false keeps
		 * the top folder and only empties it.
		 */
		public boolean deleteDir(File dir,boolean isDelet) {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]),true);
					if (!success) {
						return false;
					}
				}
			}

			// The directory is now empty so delete it
			if(isDelet) return dir.delete();
			else	return true;
		}





}
