/*
 * Caches aggregate times and call counts for a profiler model, and attaches itself to a
 * VirtualFile's user data so that editors can find it. A callable's summary time is its own time
 * plus the time of its calls to other callables. The grand total sums that over the callables the
 * model returns as callees of a null caller. Totals and per-callable times are computed on first
 * request and then kept for the wrapper's lifetime, so later changes to the model are not
 * reflected. The max lookups scan every callable for the highest invocation count, own time or
 * summary time.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.model.ProfilerModel;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerModelWrapper
{
	/**
	 * User-data key under which store, find and removeFrom keep one wrapper per file; storing
	 * again replaces the previous wrapper.
	 */
	private static final Key<ProfilerModelWrapper> KEY = Key.create("profiler.model.wrapper.key");

	@Nullable
	public static ProfilerModelWrapper find(VirtualFile vFile)
	{
		return vFile.getUserData(KEY);
	}

	public static void removeFrom(VirtualFile vFile)
	{
		vFile.putUserData(KEY, null);
	}

	public static void store(VirtualFile vFile, ProfilerModelWrapper profilerModelWrapper)
	{
		vFile.putUserData(KEY, profilerModelWrapper);
	}

	@NotNull
	private final ProfilerModel myModel;
	/**
	 * Per-callable summary times; a missing entry reads as 0, so a callable whose computed time is
	 * 0 is recomputed on every request.
	 */
	final Object2LongMap<ProfilerModel.Callable> mySummaryTimeMap = new Object2LongOpenHashMap<>();
	/**
	 * -1 marks the total and the invocation count as not yet computed; each is filled once, on
	 * first request.
	 */
	private long mySummaryTime = -1L;
	private long mySummaryInvocationCount = -1L;

	public ProfilerModelWrapper(@NotNull ProfilerModel model)
	{
		myModel = model;
	}

	@NotNull
	public ProfilerModel getModel()
	{
		return myModel;
	}

	public long getSummaryTime()
	{
		if(mySummaryTime == -1L)
		{
			long total = 0L;

			Map<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> map = myModel.getCallees(null);
			for(ProfilerModel.Callable callable : map.keySet())
			{
				total += getSummaryTime(callable);
			}
			mySummaryTime = total;
		}
		return mySummaryTime;
	}

	public long getSummaryTime(@Nullable ProfilerModel.Callable callable)
	{
		if(callable == null)
		{
			return getSummaryTime();
		}
		long time = mySummaryTimeMap.getLong(callable);
		if(time == 0L)
		{
			time = getSummaryTime(myModel, callable);
			mySummaryTimeMap.put(callable, time);
		}
		return time;
	}

	public static long getSummaryTime(@NotNull ProfilerModel model, @NotNull ProfilerModel.Callable callable)
	{
		// Calls back to the same callable are skipped so recursion is not counted twice: own time
		// 10, a call to another callable taking 5 and a recursive call taking 3 give 15.
		long total = callable.getSummaryOwnTime();
		for(Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> entry : model.getCallees(callable).entrySet())
		{
			if(!model.callablesAreEqual(callable, entry.getKey()))
			{
				total += entry.getValue().getTime();
			}
		}
		return total;
	}

	public long getSummaryInvocationCount()
	{
		if(mySummaryInvocationCount == -1L)
		{
			long count = 0L;

			Set<? extends ProfilerModel.Callable> callables = myModel.getCallables();
			for(ProfilerModel.Callable callable : callables)
			{
				count += callable.getSummaryInvocationCount();
			}
			mySummaryInvocationCount = count;
		}
		// Requires at least one callable with a positive invocation count; an empty model fails
		// here when assertions are enabled.
		assert mySummaryInvocationCount > 0L;
		return mySummaryInvocationCount;
	}

	public long getSummaryOwnTime(@Nullable ProfilerModel.Callable callable)
	{
		if(callable != null)
		{
			return callable.getSummaryOwnTime();
		}
		return getSummaryTime();
	}

	public long getSummaryInvocationCount(@Nullable ProfilerModel.Callable callable)
	{
		if(callable != null)
		{
			return callable.getSummaryInvocationCount();
		}
		return getSummaryInvocationCount();
	}

	@NotNull
	public ProfilerModel.Callable getMaxSummaryInvocationCount()
	{
		ProfilerModel.Callable callable0 = null;
		long count0 = 0L;
		for(ProfilerModel.Callable callable : myModel.getCallables())
		{
			long count = getSummaryInvocationCount(callable);
			// Strict comparison keeps the first callable on ties, and leaves the result null when
			// every count is 0, which the assertion below rejects.
			if(count0 < count)
			{
				callable0 = callable;
				count0 = count;
			}
		}
		assert callable0 != null;
		return callable0;
	}

	@NotNull
	public ProfilerModel.Callable getMaxSummaryOwnTime()
	{
		ProfilerModel.Callable callable0 = null;
		long time0 = 0L;
		for(ProfilerModel.Callable callable : myModel.getCallables())
		{
			long time = getSummaryOwnTime(callable);
			// Unlike the count lookup, <= lets a zero time still be picked and lets the last of
			// several equal times win.
			if(time0 <= time)
			{
				callable0 = callable;
				time0 = time;
			}
		}
		assert callable0 != null;
		return callable0;
	}

	@NotNull
	public ProfilerModel.Callable getMaxSummaryTime()
	{
		ProfilerModel.Callable callable0 = null;
		long time0 = 0L;
		for(ProfilerModel.Callable callable : myModel.getCallables())
		{
			// Goes through the caching overload, so this scan fills mySummaryTimeMap for every
			// callable.
			long time = getSummaryTime(callable);
			if(time0 <= time)
			{
				callable0 = callable;
				time0 = time;
			}
		}
		assert callable0 != null;
		return callable0;
	}
}
