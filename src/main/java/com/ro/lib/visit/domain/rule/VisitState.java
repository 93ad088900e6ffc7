/*
 * Defines a tree of visit counters (covers, groups and their just-arrived counterparts), with
 * child states reached by string key through get. MutableState stores the counts and builds
 * children on demand. ImmutableState wraps another state as a read-only view. CompositeState
 * merges several states by summing each counter. Setters on the read-only and merged views are
 * ignored, so writes must go to a MutableState directly.
 */
package com.ro.lib.visit.domain.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface VisitState extends Serializable {

	public abstract int getCovers();

	public abstract void setCovers(int covers);

	public abstract int getGroups();

	public abstract void setGroups(int groups);

	public abstract int getJustArrivedCovers();

	public abstract void setJustArrivedCovers(int covers);

	public abstract int getJustArrivedGroups();

	public abstract void setJustArrivedGroups(int groups);

	/**
	 * MutableState always creates the child, whereas ImmutableState returns null when the wrapped
	 * state does.
	 */
	public abstract VisitState get(String key);

	/**
	 * Each setter here is a no-op, so writes to these views are dropped without error.
	 */
	public static abstract class AbstractState implements VisitState {
		private static final long serialVersionUID = 5419034285319785438L;

		@Override
		public void setCovers(int covers) {
			//do nothing
		}

		@Override
		public void setGroups(int groups) {
			//do nothing
		}

		@Override
		public void setJustArrivedCovers(int covers) {
			//do nothing
		}

		@Override
		public void setJustArrivedGroups(int groups) {
			//do nothing
		}
	}

	/**
	 * Read-only wrapper that forwards every getter to the wrapped state; setReservationState swaps
	 * the target, so the view reflects whatever state it currently points at.
	 */
	public static class ImmutableState extends AbstractState {

		private static final long serialVersionUID = -1571925679715849989L;
		private VisitState state;

		public ImmutableState() {
		}

		public ImmutableState(VisitState state) {
			this.state = state;
		}

		public void setReservationState(VisitState state) {
			this.state = state;
		}

		@Override
		public int getCovers() {
			return state.getCovers();
		}

		@Override
		public int getGroups() {
			return state.getGroups();
		}

		@Override
		public int getJustArrivedCovers() {
			return this.state.getJustArrivedCovers();
		}

		@Override
		public int getJustArrivedGroups() {
			return state.getJustArrivedGroups();
		}

		@Override
		public VisitState get(String key) {
			// Wrapping the child keeps the whole subtree read-only, so callers cannot reach a
			// writable MutableState through this view.
			VisitState nestedState = this.state.get(key);
			if (nestedState != null) {
				return new ImmutableState(nestedState);
			} else {
				return null;
			}
		}

		@Override
		public String toString() {
			return "Groups : " + getGroups() + "\tCovers : " + getCovers()
					+ "\tJustGroups : " + getJustArrivedGroups()
					+ "\tJustCovers : " + getJustArrivedCovers();
		}
	}

	/**
	 * Merged view over several states whose counters are the sums of the members' counters; its
	 * own list holds the given references, not the caller's list object.
	 */
	public static class CompositeState extends AbstractState {

		private static final long serialVersionUID = -1029558297153952427L;
		private final List<VisitState> stateList = new ArrayList<VisitState>();

		public CompositeState() {

		}

		public CompositeState(List<VisitState> stateList) {
			this.stateList.addAll(stateList);
		}

		public void setReservationStates(List<VisitState> stateList) {
			this.stateList.clear();
			this.stateList.addAll(stateList);
		}

		@Override
		public VisitState get(String key) {
			// Collects each member's child for the key and skips nulls, so the result is always a
			// CompositeState, possibly empty; an empty one reports zero for every counter.
			List<VisitState> nestedStates = new ArrayList<VisitState>();
			for (VisitState state : stateList) {
				VisitState nestedState = state.get(key);
				if (nestedState != null) {
					nestedStates.add(nestedState);
				}
			}
			return new CompositeState(nestedStates);
		}

		@Override
		public int getCovers() {
			// For example, members with 3 and 4 covers give 7, and an empty list gives 0.
			int covers = 0;
			for (VisitState state : stateList) {
				covers += state.getCovers();
			}
			return covers;
		}

		@Override
		public int getGroups() {
			int groups = 0;
			for (VisitState state : stateList) {
				groups += state.getGroups();
			}
			return groups;
		}

		@Override
		public int getJustArrivedCovers() {
			int covers = 0;
			for (VisitState state : stateList) {
				covers += state.getJustArrivedCovers();
			}

			return covers;
		}

		@Override
		public int getJustArrivedGroups() {
			int groups = 0;
			for (VisitState state : stateList) {
				groups += state.getJustArrivedGroups();
			}

			return groups;
		}

		@Override
		public String toString() {
			return "Groups : " + getGroups() + "\tCovers : " + getCovers()
					+ "\tJustGroups : " + getJustArrivedGroups()
					+ "\tJustCovers : " + getJustArrivedCovers();
		}
	}

	/**
	 * Writable counter node, the only implementation whose setters store values; its children live
	 * in a map created on first lookup.
	 */
	public static class MutableState implements VisitState {

		private static final long serialVersionUID = 8526106933634846498L;
		private int covers = 0;
		private int groups = 0;
		private int justArrivedCovers = 0;
		private int justArrivedGroups = 0;
		private Map<String, MutableState> nestedStateMap;
		
		public MutableState() {
			
		}
		
		@Override
		public int getCovers() {
			return this.covers;
		}

		@Override
		public int getGroups() {
			return this.groups;
		}

		@Override
		public int getJustArrivedCovers() {
			return this.justArrivedCovers;
		}

		@Override
		public int getJustArrivedGroups() {
			return this.justArrivedGroups;
		}

		@Override
		public void setCovers(int covers) {
			this.covers = covers;
		}

		@Override
		public void setGroups(int groups) {
			this.groups = groups;
		}

		@Override
		public void setJustArrivedCovers(int covers) {
			this.justArrivedCovers = covers;
		}

		@Override
		public void setJustArrivedGroups(int groups) {
			this.justArrivedGroups = groups;
		}

		@Override
		public VisitState get(String key) {
			if (nestedStateMap == null) {
				nestedStateMap = new HashMap<String, MutableState>();
			}
			
			// A missing key gets a fresh zeroed child, so get never returns null and even a read
			// adds an entry; calling get twice with the same key returns the same child.
			if (!nestedStateMap.containsKey(key)) {
				nestedStateMap.put(key, new MutableState());
			}
			return nestedStateMap.get(key);
		}
		
		@Override
		public String toString() {
			return "Groups : " + getGroups() + "\tCovers : " + getCovers()
					+ "\tJustGroups : " + getJustArrivedGroups()
					+ "\tJustCovers : " + getJustArrivedCovers();
		}
		
	}
	
}
