/*
 * Loads timetable data files ending in ".cg" from the app's external and internal storage into a
 * map keyed by ident, builds cached groups of those timetables with their algorithm objects, and
 * runs task parameters against them while holding the instance lock. refreshAllTts reconciles the
 * map with the disk and clears dependent task-cache entries when anything changed. New data
 * arrives as a temp file that is CRC-checked, renamed into the data directory and then picked up
 * by a refresh. A separate per-timetable cache file path is handed out with least-recently-used
 * pruning and a free-space check.
 */
package com.bellenor.tt.cg.an.cpp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IParam;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppAutoTtsCantSelectTtsException;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppLicenseNotValidException;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppNoTtsException;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppTtLoadException;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppTtNotFoundException;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgId;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgParam;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupParam;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppNoGroupParam;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.Couple;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.IDisposable;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CppEngine
{
	private static final String TAG = CppEngine.class.getSimpleName();        
	
	/**
	 * Result codes of moveCgTempFileToCgDir; 0 is returned only when an exception escapes the
	 * checks.
	 */
	public static final int MOVE_CG_TEMP_UNKNOWN_ERROR = 0;
	public static final int MOVE_CG_TEMP_OK = 1;
	public static final int MOVE_CG_TEMP_ERR_CRC = 2;
	public static final int MOVE_CG_TEMP_ERR_MOVE = 3;
	
	private static final String DATA_DIR = "cg";
	private static final String DATA_DIR_TEMP = "cgtmp";
	private static final String DATA_FILE_EXT = ".cg";
	private static final String DATA_FILE_TEMP_EXT = ".cgt";
	/**
	 * Selects timetable data files by extension; addTimetablesFromDir uses it when scanning both
	 * data directories.
	 */
	private static final FilenameFilter FILE_NAME_FILTER_CG = new FilenameFilter() 
	{
		@Override public boolean accept(File dir, String name)
		{
			return name.endsWith(DATA_FILE_EXT);
		}
	};
	
	private final static String MSTOPTRIPS_CACHE_DIR = "stc";
	private final static int MSTOPTRIPS_CACHE_MAX_FILES = 10;
	private final static String MSTOPTRIPS_CACHE_FILE_EXT = ".stc";
	/**
	 * 15 MiB, that is 15,728,640 bytes; below this free space getMStopTripsFilePathOrEmptyString
	 * returns an empty path for that directory.
	 */
	private final static long MSTOPTRIPS_CACHE_MIN_FREE_SPACE = 15 * 1024 * 1024;
	private static final FilenameFilter MSTOPTRIPS_CACHE_FILE_NAME_FILTER = new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String filename)
		{
			return filename.endsWith(MSTOPTRIPS_CACHE_FILE_EXT);
		}
	};
	
	/**
	 * Runs once when the class is initialized, before any constructor.
	 */
	static 
	{
		System.loadLibrary("cg-transit");
	}
	
	private final ICppContext context;
	/**
	 * At most one timetable per ident; a later file with the same ident replaces the entry only if
	 * its version is newer.
	 */
	private final HashMap<String, CppTt> allTts = new HashMap<String, CppTt>();
	/**
	 * Cached groups keyed by normalized id; loadGroup keeps at most one group per group class.
	 */
	private final HashMap<GroupIdNormal, CppGroupWithAlgs> groups = new HashMap<GroupIdNormal, CppGroupWithAlgs>();
	
	public CppEngine(ICppContext context)
	{
		this.context = context;
		// Scans the disk at once so the map is populated before the first task runs.
		refreshAllTts();                
	}
	
	/**
	 * The external directory is tried first when mounted; the number of files it kept becomes the
	 * limit for the internal directory. For example, 3 kept externally prunes the internal
	 * directory to 3, and with no external storage the limit is 10. The internal directory is
	 * always pruned and touched, but its path is used only when the external pass gave an empty
	 * string; both can be empty.
	 */
	synchronized String getMStopTripsCacheFilePathOrEmptyString(CppTt tt)
	{
		final int maxCacheFiles;
		String ret = "";
		
		final String ttHash = tt.getHash().toString();
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File dirExt = context.getAndroidContext().getExternalFilesDir(MSTOPTRIPS_CACHE_DIR);
			Couple<Integer, String> tmp = getMStopTripsFilePathOrEmptyString(dirExt, tt.getIdent(), ttHash, MSTOPTRIPS_CACHE_MAX_FILES);
			maxCacheFiles = tmp.getFirst();
			ret = tmp.getSecond();
		}
		else
			maxCacheFiles = MSTOPTRIPS_CACHE_MAX_FILES;
		
		File dirInt = context.getAndroidContext().getDir(MSTOPTRIPS_CACHE_DIR, Context.MODE_PRIVATE);
		Couple<Integer, String> tmp = getMStopTripsFilePathOrEmptyString(dirInt, tt.getIdent(), ttHash, maxCacheFiles);
		
		if (TextUtils.isEmpty(ret))
			ret = tmp.getSecond();
		return ret;
	}
	
	public synchronized ImmutableList<CppTt> getAllTimetablesUnsorted()
	{
		// Unlike getAvailSortedTtIdents, this refreshes from disk before copying.
		refreshAllTts();
		return ImmutableList.copyOf(allTts.values());
	}
	
	public synchronized ImmutableList<String> getAvailSortedTtIdents()
	{
		ArrayList<String> list = new ArrayList<String>(allTts.keySet());
		Collections.sort(list);
		return ImmutableList.copyOf(list);
	}
	
	/**
	 * releaseMemory is synchronized, so the new thread waits until the caller releases this
	 * instance's lock.
	 */
	public synchronized void releaseMemoryAsync()
	{
		new Thread(new Runnable() { @Override public void run() { releaseMemory(); } }).start();
	}
	
	/**
	 * External storage is used when mounted, otherwise the private internal directory; the file
	 * name is ident plus ".cgt".
	 */
	public synchronized String getCgTempFilePath(String ident)
	{
		String path;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{			
			File dataDirExt = context.getAndroidContext().getExternalFilesDir(DATA_DIR_TEMP);
			path = new File(dataDirExt, ident + DATA_FILE_TEMP_EXT).getPath();
		}
		else
		{
			File dataDirInt = context.getAndroidContext().getDir(DATA_DIR_TEMP, Context.MODE_PRIVATE);
			path = new File(dataDirInt, ident + DATA_FILE_TEMP_EXT).getPath();
		}		
		return path;
	}
	
	/**
	 * The target is chosen like the temp path: external data directory if mounted, else internal.
	 * The temp file is CRC-checked before the rename and the target again after it, so a corrupt
	 * copy never stays in the data directory.
	 */
	public synchronized int moveCgTempFileToCgDir(String cgTempFilePath, String ident, boolean generateMStopsTripsNow)
	{			
		File cg;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{			
			File dataDirExt = context.getAndroidContext().getExternalFilesDir(DATA_DIR);
			cg = new File(dataDirExt, ident + DATA_FILE_EXT);
		}
		else
		{
			File dataDirInt = context.getAndroidContext().getDir(DATA_DIR, Context.MODE_PRIVATE);
			cg = new File(dataDirInt, ident + DATA_FILE_EXT);
		}
		
		int ret;
		try
		{
			File tmp = new File(cgTempFilePath);
			if (!tmp.exists())
			{
				Log.e(TAG, "moveCgTempFileToCgDir failed: seems that tmp file does not exist");
				ret = MOVE_CG_TEMP_ERR_MOVE;
			}			
			else if (!CppTt.checkTimetableCRC(cgTempFilePath))
			{
				Log.e(TAG, "moveCgTempFileToCgDir failed: tmp file CRC check failed");
				ret = MOVE_CG_TEMP_ERR_CRC;
			}
			else
			{			
				if (cg.exists())
					cg.delete();
				
				if (!tmp.renameTo(cg))
				{
					Log.e(TAG, "moveCgTempFileToCgDir failed: rename failed");
					ret = MOVE_CG_TEMP_ERR_MOVE;
				}
				else if (!CppTt.checkTimetableCRC(cg.getPath()))
				{
					Log.e(TAG, "moveCgTempFileToCgDir failed: cg file CRC check failed - deleting");
					boolean b = cg.delete();
					Log.d(TAG, "moveCgTempFileToCgDir: delete result: " + b);
					refreshAllTts();
					ret = MOVE_CG_TEMP_ERR_CRC;
				}
				else
				{
					// The refresh loads the new file; allTts.get assumes the file's ident equals
					// the ident argument, and any exception here is only logged, so the result is
					// still OK.
					refreshAllTts();
					if (generateMStopsTripsNow)
					{
						try
						{
							CppTt tt = allTts.get(ident);
							// Builds the computed data and frees it right away; only the side
							// effects of the build are wanted here.
							tt.getTtComp(context);
							tt.releaseComp();
						}
						catch (Exception ex)
						{
							LogUtils.e(TAG, "Exception while generating mStopTrips", ex);
	    				}						
					}			                        
				
					ret = MOVE_CG_TEMP_OK;
				}
			}
			
		}
		catch (Exception ex)
		{
			Log.e(TAG, "moveCgTempFileToCgDir", ex);
			ret = MOVE_CG_TEMP_UNKNOWN_ERROR;
		}                        
		
		return ret;		
	}
	
	/**
	 * The external copy is chosen only when storage is mounted and the file exists; otherwise the
	 * internal path is used. The refresh runs even if no file was there.
	 */
	public synchronized void deleteCg(String ident)
	{		
		File file = null;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{			
			File dataDirExt = context.getAndroidContext().getExternalFilesDir(DATA_DIR);
			file = new File(dataDirExt, ident + DATA_FILE_EXT);
			if (!file.exists())
				file = null;				
		}
		if (file == null)
		{
			File dataDirInt = context.getAndroidContext().getDir(DATA_DIR, Context.MODE_PRIVATE);
			file = new File(dataDirInt, ident + DATA_FILE_EXT);				
		}
		if (file != null)
		{
			file.delete();	
			refreshAllTts();
		}
	}
	
	public synchronized boolean getIsAnyTtWithOldDataVersion()
	{
		refreshAllTts();
		
		for (CppTt tt : allTts.values())
		{
			// Major format version below 7 counts as old.
			if (tt.getDataFormatVersionMajor() < 7)
				return true;
		}
		
		return false;
	}
	
	/**
	 * The three overloads differ in what the param receives: nothing extra, the loaded group, or
	 * one of the group's algorithms. Every exception is turned into an error result.
	 */
	public synchronized IResult processTask(ICppNoGroupParam param, TaskInterfaces.ITask task)
	{
		IResult result;
		try
		{
			result = param.process(context, task);
		}
		catch (Exception ex)
		{
			result = handleException(param, task, ex);
		}
		return result;
	}
	
	public synchronized IResult processTask(ICppGroupParam param, TaskInterfaces.ITask task)
	{
		IResult result;
		try
		{
			result = param.process(context, task, loadGroup(param.getGroupId()).getGroup());
		}
		catch (Exception ex)
		{
			result = handleException(param, task, ex);
		}
		return result;
	}
	
	public synchronized IResult processTask(ICppGroupAlgParam param, TaskInterfaces.ITask task)
	{
		IResult result;
		try
		{
			// loadGroup returns a cached or new group, and getGroupAlg reuses or rebuilds the
			// algorithm for that id.
			result = param.process(context, task, loadGroup(param.getGroupAlgId().getGroupId()).getGroupAlg(context, param.getGroupAlgId()));
		}
		catch (Exception ex)
		{			
			result = handleException(param, task, ex);
		}		
		return result;
	}
	
	private IResult handleException(IParam param, TaskInterfaces.ITask task, Exception ex)
	{
		Log.e(TAG, "Error while processing task", ex);	
		// Known exception types map to specific error codes with their ident, file name or
		// timetable name; any other exception yields UNKNOWN_ERROR whose text holds the task id
		// and the full stack trace.
		return (ex instanceof CppTtNotFoundException) ? param.createErrResult(ErrCode.TIMETABLE_NOT_FOUND, ((CppTtNotFoundException)ex).getIdent())
			: (ex instanceof CppTtLoadException) ? param.createErrResult(ErrCode.ERROR_LOADING_TT, ((CppTtLoadException)ex).getFileName())
			: (ex instanceof CppNoTtsException) ? param.createErrResult(ErrCode.NO_TIMETABLES, null)
			: (ex instanceof CppAutoTtsCantSelectTtsException) ? param.createErrResult(ErrCode.AUTO_TTS_CANT_SELECT_TTS, null)	
			: (ex instanceof CppLicenseNotValidException) ? param.createErrResult(ErrCode.LICENSE_NOT_VALID, ((CppLicenseNotValidException)ex).getTtName())
			: param.createErrResult(ErrCode.UNKNOWN_ERROR, "log:\n" + task.getId() + "\n\n" + Log.getStackTraceString(ex));
	}
	
	private CppGroupWithAlgs loadGroup(IGroupId groupId)
	{
		// The id is normalized against the sorted available idents; an empty result means there is
		// nothing to build.
		GroupIdNormal groupIdNormal = groupId.getGroupIdNormal(getAvailTtIdents());
		if (groupIdNormal.getTtIdents().size() == 0)
			throw new CppNoTtsException();
		
		CppGroupWithAlgs groupWithAlgs;
		if (groups.containsKey(groupIdNormal))
			groupWithAlgs = groups.get(groupIdNormal);
		else
		{
			// On a cache miss, every ident must be in the map before any cached group is touched.
			for (String ident : groupIdNormal.getTtIdents()) if (!allTts.containsKey(ident))
				throw new CppTtNotFoundException(ident);
					
			GroupIdNormal[] groupKeys = groups.keySet().toArray(new GroupIdNormal[groups.size()]);		
			// Groups of the same class are disposed, so at most one remains per class; other
			// groups only drop their computed data. Keys are copied first because disposeGroup
			// removes from the map.
			for (GroupIdNormal gid : groupKeys)
			{
				CppGroupWithAlgs g = groups.get(gid);
				if (g.getGroupClass() == groupId.getGroupClass())
					disposeGroup(gid);
				else
					g.releaseComp();
			}
			
			ImmutableList.Builder<CppTt> tts = ImmutableList.builder();
			for (String ident : groupIdNormal.getTtIdents())
				tts.add(allTts.get(ident));
			groupWithAlgs = new CppGroupWithAlgs(groupId.getGroupClass(), tts.build());
			groups.put(groupIdNormal, groupWithAlgs);
			
			// release base comp of tts not used by any group, comp of tts not used by the current group
			HashSet<String> setIdents = new HashSet<String>();
			// Example: a cached class-1 group [A,B] and a request for class-2 [B,C]. Then
			// setIdents is {A,B,C} and the current set is {B,C}. A gets releaseComp, and a
			// timetable D in no group gets releaseBaseComp.
			for (CppGroupWithAlgs g : groups.values())
				setIdents.addAll(g.getGroup().getGroupIdNormal().getTtIdents());
			
			HashSet<String> setCurrentIdents = new HashSet<String>(groupWithAlgs.getGroup().getGroupIdNormal().getTtIdents());			
			for (Map.Entry<String, CppTt> entry : allTts.entrySet())
			{
				if (!setIdents.contains(entry.getKey()))
					entry.getValue().releaseBaseComp();
				else if (!setCurrentIdents.contains(entry.getKey()))					
					entry.getValue().releaseComp();									
			}
		}		
		return groupWithAlgs;
	}
	
	private ImmutableList<String> getAvailTtIdents() 
	{
		// Refreshes only when the map is empty; otherwise the last scan is used.
		if (allTts.size() == 0)
			refreshAllTts();
		
		String[] idents = allTts.keySet().toArray(new String[allTts.size()]);
		Arrays.sort(idents);
		return ImmutableList.copyOf(ImmutableList.copyOf(idents));
	}
	
	private void refreshAllTts()
	{		
		boolean changed = false;
		
		ArrayList<String> ttsToDispose = new ArrayList<String>();
		// A timetable is dropped when its file is gone, its stored hash no longer matches the
		// file, or the check throws.
		for (CppTt origTt : allTts.values())
		{
			File file = new File(origTt.getFileName());
			if (!file.exists())
				ttsToDispose.add(origTt.getIdent());
			else
			{
				try
				{
					byte[] hash = origTt.getHash().getBytes();
					if (!CppTt.checkSameHash(origTt.getFileName(), hash))
						ttsToDispose.add(origTt.getIdent());
				}
				catch (Exception e)
				{
					ttsToDispose.add(origTt.getIdent());
				}
			}
		}
		
		for (String ident : ttsToDispose)
		{
			changed = true;
			disposeTt(ident);
		}
		
		// Files already in the map are skipped by path, so only new files are parsed.
		HashMap<String, String> dictFileNameToIdent = new HashMap<String, String>();
		for (Map.Entry<String, CppTt> entry : allTts.entrySet())
			dictFileNameToIdent.put(entry.getValue().getFileName(), entry.getKey());
		
		String state = Environment.getExternalStorageState();
		// The external directory is scanned even when mounted read-only, and before the internal
		// one.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{					
			File dataDirExt = context.getAndroidContext().getExternalFilesDir(DATA_DIR);
			changed |= addTimetablesFromDir(dataDirExt, dictFileNameToIdent);                        
		}
		
		File dataDirInt = context.getAndroidContext().getDir(DATA_DIR, Context.MODE_PRIVATE);
		changed |= addTimetablesFromDir(dataDirInt, dictFileNameToIdent);
		
		if (changed)
		{
			// clear task cache of tasks affected by work with local cg files
			synchronized (context.getTaskCache().getLock())
			{				
				for (Map.Entry<ITaskParam, ITaskResult> entry : context.getTaskCache().generateAll())
					if (entry.getKey() instanceof IParam && ((IParam)entry.getKey()).dependsOnLocalCgFiles())
						context.getTaskCache().remove(entry.getKey());				
            }
		}
	}

	private boolean addTimetablesFromDir(File dir, HashMap<String, String> dictFileNameToIdent)
	{
		boolean changed = false;
		
		for (File f : dir.listFiles(FILE_NAME_FILTER_CG))
		{
			// changed is set even when the new file is discarded below.
			if (!dictFileNameToIdent.containsKey(f.getPath()))
			{
				changed = true;
				CppTt tt = CppTt.create(f.getPath());                                
				// A strictly newer version evicts the existing entry and its groups. On an equal
				// or older version the existing entry stays and the new object is disposed, so
				// with equal versions the file scanned first wins.
				if (allTts.containsKey(tt.getIdent()) && tt.getVersion().isAfter(allTts.get(tt.getIdent()).getVersion()))
					disposeTt(tt.getIdent());

				if (!allTts.containsKey(tt.getIdent()))
					allTts.put(tt.getIdent(), tt);
				else
					tt.dispose();
			}
		}
		return changed;
	}

	/**
	 * Every group containing the timetable is disposed before the timetable, so no cached group
	 * keeps a disposed timetable. Keys are copied because disposeGroup edits the map.
	 */
	private void disposeTt(String ident)
	{
		if (allTts.containsKey(ident))
		{
			CppTt tt = allTts.get(ident);
			
			GroupIdNormal[] groupKeys = groups.keySet().toArray(new GroupIdNormal[groups.size()]);		
			for (GroupIdNormal gid : groupKeys)
			{
				CppGroupWithAlgs g = groups.get(gid);
				if (g.getGroup().containsTtByIdent(ident))
					disposeGroup(gid);
			}
			
			tt.dispose();
			allTts.remove(ident);
		}
	}
	
	private void disposeGroup(GroupIdNormal groupIdNormal)
	{
		if (groups.containsKey(groupIdNormal))
		{
			groups.get(groupIdNormal).dispose();
			groups.remove(groupIdNormal);
		}
	}

	/**
	 * The file name is ident, underscore, hash and ".stc". Files for the same ident with another
	 * hash are deleted. The current file is touched so it sorts newest. The count kept is returned
	 * with the path, or an empty string when free space is low; the path is returned whether or
	 * not the file exists yet.
	 */
	private Couple<Integer, String> getMStopTripsFilePathOrEmptyString(File dir, final String ident, final String ttHash, final int maxCacheFiles)
	{
		dir.mkdirs();
		
		final String fileName = ident + "_" + ttHash + MSTOPTRIPS_CACHE_FILE_EXT;
		
		// remove old caches with same ident
		File[] oldSameIdentFiles = dir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.startsWith(ident + "_") && filename.endsWith(MSTOPTRIPS_CACHE_FILE_EXT) && !fileName.equals(filename);
			}
		});
		for (File f : oldSameIdentFiles)
			f.delete();
		
		// touch current file
		File mStopTripsCacheFile = new File(dir, fileName);
		if (mStopTripsCacheFile.exists())
			mStopTripsCacheFile.setLastModified(System.currentTimeMillis());
		
		// remove least recently used caches over the limit
		File[] files = dir.listFiles(MSTOPTRIPS_CACHE_FILE_NAME_FILTER);
		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs)
			{				
				// Sorts by last-modified time, newest first; equal times compare as 0.
				return lhs.lastModified() != rhs.lastModified() ? (lhs.lastModified() > rhs.lastModified() ? -1 : 1) : 0;
			}
		});
		// Files are sorted newest first, so deleting from the end removes the least recently
		// touched caches. The loop keeps only the first maxCacheFiles files.
		for (int i = files.length - 1; i >= maxCacheFiles; i--)
			files[i].delete();

		long bytesAvailable;
		try
		{
			StatFs stat = new StatFs(dir.getPath());
			// The cast to long happens before the multiply, so large volumes do not overflow int.
			bytesAvailable = (long)stat.getBlockSize() * stat.getAvailableBlocks();
		}
		catch (Exception e)
		{
			Log.wtf(TAG, "Exception while checking free space for path: " + dir.getPath());
			// A failed check counts as no free space, which makes the returned path empty.
			bytesAvailable = 0;
		}
		// Example: 12 files with a limit of 10 leave 10 on disk and return 10 as the count.
		return new Couple<Integer, String>(Math.min(files.length, maxCacheFiles), bytesAvailable < MSTOPTRIPS_CACHE_MIN_FREE_SPACE ? "" : mStopTripsCacheFile.getPath());		
	}

	/**
	 * Disposes all groups and frees each timetable's base data; timetables stay in the map and are
	 * rebuilt on demand.
	 */
	private synchronized void releaseMemory()
	{
		GroupIdNormal[] groupKeys = groups.keySet().toArray(new GroupIdNormal[groups.size()]);		
		for (GroupIdNormal gid : groupKeys)
			disposeGroup(gid);
		for (CppTt tt : allTts.values())
			tt.releaseBaseComp();
	}
		
	/**
	 * Pairs a group with at most one algorithm per algorithm class, held in a SparseArray keyed by
	 * that class.
	 */
	private static class CppGroupWithAlgs implements IDisposable
	{
		private final int groupClass;
		private CppGroup group;		
		private final SparseArray<ICppGroupAlg> algs = new SparseArray<ICppGroupAlg>();
		
		public CppGroupWithAlgs(int groupClass, ImmutableList<CppTt> tts)
		{
			this.groupClass = groupClass;			
			this.group = CppGroup.create(tts);
		}
		
		public int getGroupClass()
		{
			return groupClass;
		}
		
		public CppGroup getGroup()
		{
			return group;
		}
		
		/**
		 * A cached algorithm with the same class but a different id is disposed and replaced. For
		 * example, a class-2 entry built for id X gets rebuilt when id Y of class 2 is requested.
		 */
		public ICppGroupAlg getGroupAlg(ICppContext context, ICppGroupAlgId algId)
		{
			int algClass = algId.getAlgClass();
			if (algs.get(algClass) != null && !algs.get(algClass).getGroupAlgId().equals(algId))
			{
				algs.get(algClass).dispose();
				algs.remove(algClass);
			}				
			if (algs.get(algClass) == null)
			{
				ICppGroupAlg newAlg = algId.createAlg(context, group);
				algs.put(algClass, newAlg);
			}
			return algs.get(algClass);
		}
		
		/**
		 * Only algorithms whose id reports needsComp are disposed; the others survive for later
		 * use.
		 */
		public void releaseComp()
		{
			if (group != null)
			{
				for (int i = 0; i < algs.size(); i++)
				{
					ICppGroupAlg alg = algs.valueAt(i);
					if (alg.getGroupAlgId().needsComp())
					{
						alg.dispose();
						algs.remove(algs.keyAt(i));
						// Removing from the SparseArray shifts later entries down, so the index
						// steps back to avoid skipping one.
						i--;
					}
				}
				group.releaseComp();
			}
		}

		/**
		 * Clearing group makes a second call a no-op; afterwards getGroup returns null.
		 */
		@Override
		public void dispose()
		{
			if (group != null)
			{
				for (int i = 0; i < algs.size(); i++)
					algs.valueAt(i).dispose();
				algs.clear();
				
				this.group.dispose();
				this.group = null;
			}
		}		
	}	
}
