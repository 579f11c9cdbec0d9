package com.branevik.utils.watch;

/** Which kinds of change to watch for. */
public enum WatchingAttributes {
  Subtree, FileName, DirectoryName, Attributes, Size, ModifiedDate, AccessDate
}
