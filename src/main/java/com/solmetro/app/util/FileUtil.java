/*
 * Static helpers that move files between zip archives, directory trees, app assets and streams,
 * plus zlib byte compression and an extension-to-MIME table. The directory helpers recurse.
 * copyOrCoverDirectory copies leaves through copyUseChannel, zipFolder walks the tree via
 * appendZip, and copyAssetDir descends asset folders and hands leaves to copyAssetFile.
 * clearDirContent and copyAssetDir remove old trees with delFileRecursively. The only shared state
 * is the MIME map, filled once by the static initializer and read by getFileExtByMime. Several
 * helpers report failure through a boolean, a null or a printed stack trace instead of throwing.
 */
package com.solmetro.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtil{
	
	/**
	 * Extracts every file entry of the archive under destination and creates parent folders as
	 * needed. Directory entries are skipped because folders arise from their files' paths, so an
	 * empty directory in the archive is not recreated. One 10 KB buffer is reused for all entries.
	 * Any IOException stops extraction, including the path check below, and files already written
	 * stay in place.
	 */
	public static void unzipFile(String zipFile,String destination) throws IOException {
		ZipFile zip=null;
		BufferedOutputStream bos=null;
		InputStream is=null;
		try{
			zip = new ZipFile(zipFile);
			Enumeration<?> entries = zip.entries();
			ZipEntry entry;
			byte buffer[] = new byte[10240];
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				} else {
					is = zip.getInputStream(entry);
					String filename = entry.getName();
					filename = filename.replaceAll("\\\\", "/");

					// The trailing separator in the check that follows matters: without it, a
					// destination of /data/out would also accept /data/out2/x.
					File file = new File(destination, filename);
					// reject entries that would be written outside the destination folder
					if (!file.getCanonicalPath().startsWith(new File(destination).getCanonicalPath() + File.separator)) {
						throw new IOException("Illegal zip entry: " + filename);
					}
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					bos = new BufferedOutputStream(
							new FileOutputStream(file));
					int count;
					while ((count = is.read(buffer)) > 0) {
						bos.write(buffer, 0, count);
					}
					bos.close();
					is.close();
				}
			}
			zip.close();
		}catch(IOException e){
			throw e;
		}finally{
			// The finally block closes the archive and both streams again, so they are also
			// released when a copy throws midway.
			if(null!=zip){
				zip.close();
			}
			if(null!=bos){
				bos.close();
			}
			if(null!=is){
				is.close();
			}
		}
	}
	/**
	 * Writes the children of from into a new zip at targetPath, and writes nothing when from is
	 * not a directory or has no children. appendZip names each entry by the file's bare name, so
	 * the tree is flattened: a/x.txt and b/y.txt both sit at the archive root. Two files with the
	 * same name in different subfolders make putNextEntry throw a duplicate-entry ZipException.
	 */
	public static void zipFolder(String from,String targetPath) throws IOException {
		File file=new File(from);
		if (!file.isDirectory()) {
			return;
		} else {
			File[] subfiles = file.listFiles();
			if (null != subfiles && subfiles.length > 0) {
				ZipOutputStream outZip = new ZipOutputStream(
						new FileOutputStream(targetPath));
				try {
					for (File subfile : subfiles) {
						appendZip(subfile, outZip);
					}
					// finish writes the archive's central directory, and close in finally releases
					// the file even when an entry failed.
					outZip.finish();
				} finally {
					outZip.close();
				}
			} else {
				return;
			}
		}
	}
	/**
	 * Adds a file as one entry, or recurses into a folder's children. A folder with no children
	 * becomes an entry whose name ends in the separator, which is how zip marks a directory. File
	 * data is streamed in 4 KB chunks, and the input is closed even if writing fails.
	 */
	private static void appendZip(File subfile, ZipOutputStream outZip)
			throws IOException {
		if (subfile.isFile()) {
			ZipEntry zipEntry = new ZipEntry(subfile.getName());
			FileInputStream inputStream = new FileInputStream(subfile);
			try {
				outZip.putNextEntry(zipEntry);
				int len;
				byte[] buffer = new byte[4096];
				while ((len = inputStream.read(buffer)) != -1) {
					outZip.write(buffer, 0, len);
				}
				outZip.closeEntry();
			} finally {
				inputStream.close();
			}
		} else {
			File[] files = subfile.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					appendZip(file, outZip);
				}
			} else {
				ZipEntry zipEntry = new ZipEntry(subfile.getName()
						+ File.separator);
				outZip.putNextEntry(zipEntry);
				outZip.closeEntry();
			}
		}
	}
	/**
	 *<method>copydirectory</method>
	 *<describe>copy a directory's all the files to another directory,if it exists,cover it.</describe>
	 *<param name = "source">the directory which need copy</param>
	 *<param name = "target">the directory's path which want to copy to</param>
	 *<return>boolean</return>
	 *<exception></exception>
	 */
	public static boolean copyOrCoverDirectory(File source,
			File target) {
		// flag becomes true only when target ends up as a directory: created if absent, kept if it
		// already is one, or replaced when it is a plain file that can be deleted. A missing
		// source leaves it false and nothing is copied. Existing files in target are overwritten
		// child by child, and files found only in target are kept.
		boolean flag=false;
		if (source.exists() && source.isDirectory()) {
			if (!target.exists()) {
				flag=target.mkdirs();
			} else {
				if(target.isDirectory()){
					flag=true;
				}else{
					if(target.delete()){
						flag=target.mkdirs();
					}else{
						flag=false;
					}
				}
			}
		}
		if(flag){
			// Results of the child copies are ignored, so a true return only means the top-level
			// target directory was ready.
			String[] fileList = source.list();
			for (int i = 0; i < fileList.length; i++) {
				String fileName = fileList[i];
				File curChildFile=new File(source, fileName);
				File targetChild=new File(target, fileName);
				if (curChildFile.isFile()) {
					FileUtil.copyUseChannel(curChildFile, targetChild);
				} else {
					FileUtil.copyOrCoverDirectory(curChildFile, targetChild);
				}
			}
		}
		return flag;
	}

	
	/**
	 * Copies one regular file through file channels and returns false for a missing or directory
	 * source. A missing target is created first. A target that is a directory is deleted and
	 * replaced by an empty file, which only succeeds when that directory is empty, since
	 * File.delete fails on a non-empty one.
	 */
	public static boolean copyUseChannel(File source,File target){
		FileChannel inC=null;
		FileChannel outC=null;
		boolean flag=false;
		if(!source.exists()){
			flag=false;
		}else if(source.isDirectory()){
			flag=false;
		}else{
			if(!target.exists()){
				try {
					target.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}else if(target.isDirectory()){
				if(target.delete()){
					try {
						target.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}else{
					return false;
				}
			}
			try{
				// FileOutputStream truncates an existing target, so a longer old file leaves no
				// trailing bytes.
				outC=new FileOutputStream(target).getChannel();
				inC=new FileInputStream(source).getChannel();
				ByteBuffer byteBuffer=ByteBuffer.allocate(10240*10);//100K
				int curPos=0;
				int count=0;
				// Reads and writes both use the explicit offset curPos instead of the channels'
				// own positions. Each pass reads up to 102400 bytes, flips the buffer so only the
				// bytes read are written, then clears it. A 256000-byte file takes passes at
				// offsets 0, 102400 and 204800, and the next read returns -1, which ends the loop.
				while((count=(inC.read(byteBuffer, curPos)))>0){
					byteBuffer.flip();
					outC.write(byteBuffer, curPos);
					curPos+=count;
					byteBuffer.clear();
				}
				flag=true;
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if(null!=outC){
					try {
						outC.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(null!=inC){
					try {
						inC.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return flag;
	}
	/**
	 *<method>delFileRecursively</method>
	 *<describe>delete files and folders util folder has nothing.</describe>
	 *<param name = "mFile">the file which should delete</param>
	 *<return>boolean</return>
	 */
	public static boolean delFileRecursively(File mFile){
		// Deletes a file, or a directory after deleting its contents depth-first; a missing path
		// returns false. Only the final delete of mFile sets the result, so a child that could not
		// be removed shows up as false, because the still non-empty folder then fails to delete.
		boolean flag=false;
		
		if(mFile.exists()){
			if(mFile.isFile()){
				flag=mFile.delete();
			}else{
				File[] subFile=mFile.listFiles();
				for(File singlFile:subFile){
					if(singlFile.isFile()){
						singlFile.delete();
					}else if(singlFile.isDirectory()){
						FileUtil.delFileRecursively(singlFile);
					}
				}
				flag=mFile.delete();
			}
		}
		return flag;
	}
	/**
	 * Empties dir but keeps dir itself, and does nothing when dir is missing or not a directory.
	 * Failures are silent because the delete results are discarded.
	 */
	public static void clearDirContent(File dir){
		if(dir.exists() && dir.isDirectory()){
			File[] childFiles=dir.listFiles();
			for(File child:childFiles){
				if(child.isFile()){
					child.delete();
				}else if(child.isDirectory()){
					delFileRecursively(child);
				}
			}
		}
	}
	
	/**
	 * Within each folder, the files directly inside it are matched first, comparing names without
	 * regard to case, before any subfolder is searched; folders bearing the target name never
	 * match. With lookupAll false, the first hit ends the search at every level, so the list holds
	 * at most one file. With lookupAll true, it collects every match, listing a folder's own files
	 * before those of its subfolders.
	 */
	public static List<File> lookupFile(File rootPath,String targetFileName,boolean lookupAll){
		List<File> targetFiles=new ArrayList<File>();
		if(rootPath.exists()){
			File[] subFiles=rootPath.listFiles();
			for(File f:subFiles){
				if(f.isFile() && f.getName().equalsIgnoreCase(targetFileName)){
					targetFiles.add(f);
					if(!lookupAll){
						return targetFiles;
					}
					
				}
			}
			for(File f:rootPath.listFiles()){
				if(f.isDirectory()){
					List<File> childFiles=lookupFile(f,targetFileName,lookupAll);
					if(childFiles!=null && childFiles.size()>0){
						targetFiles.addAll(childFiles);
						if(!lookupAll){
							return targetFiles;
						}
					}
				}
			}
		}
		return targetFiles;
	}
	/**
	 * Returns the first match of the stop-at-first search, or null when no file has that name.
	 */
	public static File lookupFile(File rootFolder,String targetFileName){
		
		List<File> targetFiles = lookupFile(rootFolder,targetFileName,false);
		File targetFile=null;
		if(targetFiles!=null && targetFiles.size()!=0){
			targetFile=targetFiles.get(0);
		}
		
		return targetFile;
		
	}
	/**
	 * Chooses the charset from a byte order mark: FF FE gives UTF-16LE, FE FF gives UTF-16BE and
	 * EF BB BF gives UTF-8. In those cases the reader starts just after the mark, so the mark is
	 * not returned as text. Without a mark, the file is decoded with charEncoding, or with the
	 * platform default when it is null. The caller owns the returned reader and must close it.
	 */
	public static Reader inputStreamToReader(File file,String charEncoding) throws IOException{
		
			InputStream sourceStream = new FileInputStream(file);
			int firstByte = sourceStream.read();
			int secondByte = sourceStream.read();
			InputStreamReader reader = null;
			//Unicode little-endian byte orders
			if (firstByte==255 && secondByte==254) {
				reader = new InputStreamReader(sourceStream, "UTF-16LE");
			//Unicode big-endian byte orders
			} else if (firstByte==254 && secondByte==255) {
				reader = new InputStreamReader(sourceStream, "UTF-16BE");
			} else {
				// The third byte is read only after both two-byte marks are ruled out. In a file
				// shorter than three bytes, the missing reads return -1 and the code falls through
				// to the reopened stream.
				int thirdByte = sourceStream.read();
				//Unicode UTF-8 byte order
				if (firstByte==239 && secondByte==187 && thirdByte==191) {
					reader = new InputStreamReader(sourceStream, "UTF-8");
				} else {
					// Closing and reopening rewinds over the two or three bytes already read, so
					// none of the text is lost.
					sourceStream.close();

					sourceStream = new BufferedInputStream(new FileInputStream(file));
					if (charEncoding == null) {
						reader = new InputStreamReader(sourceStream);
					} else {
						reader = new InputStreamReader(sourceStream, charEncoding);
					}
				}
			}
			
			return reader;
	}
	

	
	/**
	 * Replaces destPath with a copy of the asset folder assetPath: the destination is deleted and
	 * recreated, then each child is copied as a file or mirrored as a subfolder and recursed into.
	 * An asset counts as a file when list returns no children for it, so an empty asset folder is
	 * passed to copyAssetFile as if it were a file. IOExceptions are printed, not thrown.
	 */
	public static void copyAssetDir(Context context,String assetPath,String destPath){
		AssetManager assetManager = context.getAssets();
		
		try{
			File destPathFile=new File(destPath);
			if(destPathFile.exists()){
				delFileRecursively(destPathFile);
			}
			// mkdir creates only the last path level, so the parent of destPath must already
			// exist.
			destPathFile.mkdir();
			
			String[] subfiles = assetManager.list(assetPath);
			for(String subName:subfiles){
				String[] grandSubfile = assetManager.list(assetPath+File.separator+subName);
				if(grandSubfile.length==0){
					copyAssetFile(context, assetPath+File.separator+subName, destPath,subName);
				}else{
					File subFolder=new File(destPath+File.separator+subName); 
					if(subFolder.exists()){
						delFileRecursively(subFolder);
					}
					subFolder.mkdir();
					copyAssetDir(context, assetPath+File.separator+subName, destPath+File.separator+subName);
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Streams one asset to destFilePath/destFileName in 1 KB chunks and overwrites any existing
	 * file; the destination folder must exist. Every exception is printed and swallowed, so
	 * callers cannot tell a failed copy from a good one. Both streams are closed in finally, and
	 * errors from close are ignored.
	 */
	public static void copyAssetFile(Context context,String assetFilePath,String destFilePath,String destFileName){
		
		AssetManager assetManager=context.getAssets();
		InputStream is=null;
		OutputStream os=null;
		try{
			is=assetManager.open(assetFilePath);
			String newFileName = destFilePath+File.separator+destFileName;
			os=new FileOutputStream(newFileName);
			int byteRead=0;
			byte[] buffer = new byte[1024];
			
			while((byteRead=is.read(buffer))!=-1){
				os.write(buffer,0,byteRead);
			}
			os.flush();
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/**
	 * 压缩
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] compress(byte[] data) {
		// Deflates data in one pass at the default level with the zlib wrapper. setInput followed
		// by finish marks all the input as final, and deflate runs into a 1 KB buffer until
		// finished, so output of any size collects in the stream, which starts at the input's
		// length. Returns null on failure. end frees the native compressor and also runs on that
		// path.
		byte[] output = null;
		Deflater compresser = new Deflater();
		compresser.reset();
		compresser.setInput(data);
		compresser.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(
				data.length);
		try {
			byte[] buf = new byte[1024];
			while (!compresser.finished()) {
				int i = compresser.deflate(buf);
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
		} catch (Exception e) {
			output = null;
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		compresser.end();
		return output;
	}

	/**
	 * 解压缩
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] decompress(byte[] data) {
		// Returns null if inflating throws, for example on data that is not zlib-wrapped or is truncated.
		byte[] output = null;
		// Inflates in 1 KB steps until the stream's end marker. A step that yields nothing while
		// the inflater wants more input means the data ran out early, and it is turned into the
		// truncated-data error instead of spinning in the loop. The output buffer starts at the
		// input size and grows as needed.
		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(data);
		ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
		try {
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				int i = decompresser.inflate(buf);
				if (i == 0 && decompresser.needsInput() && !decompresser.finished()) {
					throw new DataFormatException("truncated data");
				}
				o.write(buf, 0, i);
			}
			output = o.toByteArray();
		} catch (Exception e) {
			output = null;
			e.printStackTrace();
		} finally {
			try {
				o.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		decompresser.end();
		return output;
	}
	/**
	 * Maps lowercase file extensions to MIME types. The map is public and mutable, so any caller
	 * can add entries. Some types appear under two keys, such as image/jpeg under both jpe and
	 * jpeg.
	 */
	public static final HashMap<String, String> MIME_TYPES_MAP = new HashMap<String, String>();
	
	static {
		MIME_TYPES_MAP.put("avi", "video/x-msvideo");
		MIME_TYPES_MAP.put("bmp", "image/bmp");
		MIME_TYPES_MAP.put("gif", "image/gif");
		MIME_TYPES_MAP.put("jpe", "image/jpeg");
		MIME_TYPES_MAP.put("jpeg", "image/jpeg");
		MIME_TYPES_MAP.put("mov", "video/quicktime");
		MIME_TYPES_MAP.put("mp3", "audio/mpeg");
		MIME_TYPES_MAP.put("mp4", "video/mp4");
		MIME_TYPES_MAP.put("mpeg", "video/mpeg");
		MIME_TYPES_MAP.put("mpga", "audio/mpeg");
		MIME_TYPES_MAP.put("pbm", "image/x-portable-bitmap");
		MIME_TYPES_MAP.put("pcm", "audio/x-pcm");
		MIME_TYPES_MAP.put("pgm", "image/x-portable-graymap");
		MIME_TYPES_MAP.put("pict", "image/pict");
		MIME_TYPES_MAP.put("png", "image/png");
		MIME_TYPES_MAP.put("pnm", "image/x-portable-anymap");
		MIME_TYPES_MAP.put("pntg", "image/x-macpaint");
		MIME_TYPES_MAP.put("ppm", "image/x-portable-pixmap");
		MIME_TYPES_MAP.put("qt", "video/quicktime");
		MIME_TYPES_MAP.put("ra", "audio/x-pn-realaudio");
		MIME_TYPES_MAP.put("ras", "image/x-cmu-raster");
		MIME_TYPES_MAP.put("snd", "audio/basic");
		MIME_TYPES_MAP.put("txt", "text/plain");
		MIME_TYPES_MAP.put("tiff", "image/tiff");
		MIME_TYPES_MAP.put("wav", "audio/x-wav");
		MIME_TYPES_MAP.put("wbmp", "image/vnd.wap.wbmp");
		
		MIME_TYPES_MAP.put("pdf", "application/pdf");
		
		MIME_TYPES_MAP.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		MIME_TYPES_MAP.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		MIME_TYPES_MAP.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		
		MIME_TYPES_MAP.put("doc", "application/msword");
		MIME_TYPES_MAP.put("xls", "application/vnd.ms-excel");
		MIME_TYPES_MAP.put("ppt", "application/vnd.ms-powerpoint");
	}
	
	/**
	 * 根据媒体文件的MIME类型获取媒体文件的扩展名
	 * 
	 * @param mime
	 *            媒体文件的MIME类型
	 * @return
	 */
	public static String getFileExtByMime(String mime) {
		String ext = null;
		Set<Map.Entry<String, String>> entrySet = MIME_TYPES_MAP.entrySet();
		for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator
				.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();

			if (entry.getValue().equalsIgnoreCase(mime)) {
				ext = entry.getKey();
				break;
			}
		}

		return ext;
	}
	public static InputStream getInputStreamFromUriString(
			String template, Context context) throws IOException {
		InputStream inputStream = null;
		if (template.startsWith("content://")) {
			Uri contentUri = Uri.parse(template);
			inputStream = context.getContentResolver().openInputStream(contentUri);
		} else if (template.startsWith("file://")) {
			int questionMarkIndex = template.indexOf("?");
			if (questionMarkIndex > -1) {
				template = template.substring(0, questionMarkIndex);
			}

			if (template.startsWith("file:///android_asset/")) {
				Uri uri = Uri.parse(template);
				String fileLocation = uri.getPath().substring(15);
				inputStream = context.getAssets().open(fileLocation);
			} else {
				String fileLocation = template.substring(7);
				inputStream = new FileInputStream(fileLocation);
			}
		} else {
			inputStream = new FileInputStream(template);
		}
		return inputStream;
	}
}
