/*
 * Keeps its own copy of a priority order plus a set of names marked as loaded, and answers
 * ordering questions from them. canLoad lets a name go only when it is not first, is in the order,
 * and every name before it is marked. Because the list is copied, later removals from the caller's
 * list go unseen until updateList.
 */
package com.galvotor.proguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PriorityTracker {
	public List<String> priorityList;
	/**
	 * Filled through markLoaded. canLoad checks only membership, not order.
	 */
	public Set<String> loadedSet = Collections.synchronizedSet(new HashSet());

	public PriorityTracker(List<String> list) {
		this.priorityList = Collections.synchronizedList(new ArrayList<>());
		synchronized (this.priorityList) {
			this.priorityList.clear();
			this.priorityList.addAll(list);
		}
	}

	public void updateList(List<String> list) {
		synchronized (this.priorityList) {
			this.priorityList.clear();
			this.priorityList.addAll(list);
		}
	}

	public boolean isLoaded(String name) {
		return name == null ? false : this.loadedSet.contains(name);
	}

	/**
	 * Names before the first occurrence of name, with nulls skipped. Empty when the list is empty
	 * or name is null or absent.
	 */
	public Set<String> getPrecedingIds(String name) {
		Set<String> set = new HashSet();
		if (this.priorityList.size() != 0 && name != null) {
			if (!this.priorityList.contains(name)) {
				return set;
			} else {
				synchronized (this.priorityList) {
					Iterator<String> iterator = this.priorityList.iterator();

					while (iterator.hasNext()) {
						String iname = iterator.next();
						if (iname == null) {
							continue;
						}
						if (name.equals(iname)) {
							break;
						}
						set.add(iname);
					}

					return set;
				}
			}
		} else {
			return set;
		}
	}

	/**
	 * Names after the first occurrence of name, excluding name itself and nulls.
	 */
	public Set<String> getFollowingIds(String name) {
		Set<String> set = new HashSet();
		if (this.priorityList.size() != 0 && name != null) {
			if (!this.priorityList.contains(name)) {
				return set;
			} else {
				boolean enter = false;
				synchronized (this.priorityList) {
					Iterator<String> iterator = this.priorityList.iterator();

					while (iterator.hasNext()) {
						String iname = iterator.next();
						if (iname == null) {
							continue;
						}
						if (name.equals(iname)) {
							enter = true;
							continue;
						}
						if(enter){
							set.add(iname);
						}
					}

					return set;
				}
			}
		} else {
			return set;
		}
	}

	public boolean isFirst(String name) {
		return this.priorityList.size() == 0 ? false : !(name == null) && name.equals(this.priorityList.get(0));
	}

	/**
	 * Example with order [A,B,C] and only A marked: canLoad(A) is false because A is first,
	 * canLoad(B) is true, and canLoad(C) stays false until B is marked too.
	 */
	public boolean canLoad(String name) {
		if (this.priorityList.size() != 0 && name != null) {
			if (this.isFirst(name)) {
				return false;
			} else if (!this.priorityList.contains(name)) {
				return false;
			} else {
				Set<String> set = this.getPrecedingIds(name);
				return this.loadedSet.containsAll(set);
			}
		} else {
			return false;
		}
	}

	/**
	 * The contains check runs before the set's monitor is taken. Marking and unmarking are
	 * idempotent, so repeating either has no effect.
	 */
	public void markUnloaded(String name) {
		if (name != null && this.loadedSet.contains(name)) {
			synchronized (this.loadedSet) {
				this.loadedSet.remove(name);
			}
		}

	}

	public void markLoaded(String name) {
		if (name != null && !this.loadedSet.contains(name)) {
			synchronized (this.loadedSet) {
				this.loadedSet.add(name);
			}
		}

	}

	public void clearLoaded() {
		synchronized (this.loadedSet) {
			this.loadedSet.clear();
		}
	}
}
