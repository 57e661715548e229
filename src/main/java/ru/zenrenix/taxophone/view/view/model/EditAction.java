package ru.zenrenix.taxophone.view.view.model;

/**
 * An edit chosen on the order's address list, passed to
 * MenuTrackListView.TrackListListener.onEditActionSelected. The code names no action yet.
 */
public enum EditAction {
}
