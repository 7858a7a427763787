package com.valdaza.file.manager.actions;

/**
 * What is done to a file; carried in a dialog item's data and in the paste button's tag.
 */
public enum FileAction {
	/**
	 * Names keep their underscores; renaming or reordering changes name() and ordinal().
	 */
	Open_With, Open_Dir, Copy, Move, Delete, Rename, Bookmark, Send, Extract, Archive, Properties,
	Set_Permissions, Set_Ownership, Create_Shortcut, Copy_Multiple, Move_Multiple
}
