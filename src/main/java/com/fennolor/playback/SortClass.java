/*
 * Orders records by BaseData.sortTime and buckets them by the first seven characters of their date
 * for the adapter. The usual order is to call sort first, then classifyData with empty groups and
 * children lists, which it fills in parallel.
 */
package com.fennolor.playback;

import com.fennolor.constant.BaseData;

import java.util.ArrayList;
import java.util.List;

public class SortClass {
	@SuppressWarnings("unchecked")
	public static <T> List<T> sort(List<? extends BaseData> data){
		if (data != null && !data.isEmpty()) {
			
			BaseData[] a = new BaseData[data.size()];
			data.toArray(a);
			
			List<T> s = new ArrayList<T>();
			
			for (int i = 0; i < a.length; i++) {
				// 找出最大的一个数据往前排
				for (int i1 = i+1; i1 < a.length; i1++) {
					// 如果后面的时间大于前面的
					if (BaseData.sortTime(a[i].TIME, a[i1].TIME) == -1) {
						BaseData tem = a[i];
						a[i] = a[i1];
						a[i1] = tem;
					}
				}
				s.add((T) a[i]);
			}
			
			return s;
		}
		return null;
	}
	
	/**
	 * 方便分组显示数据，分组的依据为年+月
	 */
	public static void classifyData(List<? extends BaseData> data, List<String> groups, List<List<Object>> children){
		if (data == null || data.size() < 1) {
			return;
		}
		
		List<String> s = new ArrayList<String>();
		
		for (int i = 0; i < data.size(); i++) {
			// The key is the first seven characters before the first space, and a shorter date
			// part throws. Groups appear in first-seen order, so sorted input gives sorted groups.
			String date = data.get(i).TIME.split(" ")[0].substring(0, 7);
			if (!groups.contains(date)) {
				groups.add(date);
				List<Object> l = new ArrayList<Object>();
				l.add(data.get(i));
				children.add(l);
			}else {
				children.get(groups.indexOf(date)).add(data.get(i));
			}
		}
	}
}
