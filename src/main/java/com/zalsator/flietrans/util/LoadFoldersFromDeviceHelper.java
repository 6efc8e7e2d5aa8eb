/*
 * Walks a folder tree and collects each folder that holds at least one file passing the default
 * filter, keeping them in one shared list owned by a lazily created singleton.
 * startFindingImagesInFolders holds the list's lock for the whole search and then sorts the list
 * by name. stopFindingImagesInFolders sets the finished flag, and the recursion checks that flag
 * before each child so the walk ends early. Clearing or replacing the list only happens while
 * finished is true. getProcessedFolders hands out a copy.
 */
package com.zalsator.flietrans.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LoadFoldersFromDeviceHelper {

    private static LoadFoldersFromDeviceHelper instance;

    private Locale locale = Locale.getDefault();

    /**
     * True when no search is running; a stop call also sets it to cut a running search short.
     */
    private boolean finished = true;

    private final List<File> FILE_LIST = new ArrayList<>();

    private LoadFoldersFromDeviceHelper(){}

    public static LoadFoldersFromDeviceHelper getInstance(){
        if(instance == null){
            synchronized (LoadFoldersFromDeviceHelper.class){
                if(instance == null){
                    instance = new LoadFoldersFromDeviceHelper();
                }
            }
        }
        return instance;
    }

    public void startFindingImagesInFolders(File parent){
        synchronized (FILE_LIST) {
            if (finished) {
                finished = false;
                collectFoldersImpl(parent);
                finished = true;
            }

            if (!FILE_LIST.isEmpty()) {
                // Names are lower-cased with the stored locale first, so "Alpha" sorts before
                // "beta"; a null entry compares equal to anything.
                Collections.sort(FILE_LIST, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        if (lhs != null && rhs != null && lhs.getName() != null && rhs.getName() != null)
                            return lhs.getName().toLowerCase(locale).compareTo(rhs.getName().toLowerCase(locale));
                        else return 0;
                    }
                });
            }
        }
    }

    public void stopFindingImagesInFolders(){
        finished = true;
    }

    protected void collectFoldersImpl(File parent){
        try {
            // Skips hidden entries, non-folders, and any folder named DEFAULT_MAIN_FOLDER in any
            // letter case, along with everything beneath it. An exception ends only the branch
            // being walked and is printed.
            if(!parent.isHidden() && parent.isDirectory() && !parent.getName().equalsIgnoreCase(ProgramData.DEFAULT_MAIN_FOLDER)){
                searchImageFileInFolder(parent);
                for(File file : parent.listFiles()){
                    // The current folder has already been searched, so a stop takes effect from
                    // the next child on.
                    if(finished){
                        break;
                    }
                    collectFoldersImpl(file);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    protected void searchImageFileInFolder(File folder){
        if(folder.listFiles(ImageFileFilterFactory.createDefaultFilter()).length > 0){
            try {
                synchronized (FILE_LIST) {
                    // The list is not cleared between searches, so contains keeps a folder from
                    // being added twice when it is scanned again.
                    if(!folder.isHidden() && !FILE_LIST.contains(folder)) {
                        FILE_LIST.add(folder);
                    }
                }
            }catch (Exception e){
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Callers get a snapshot and can iterate it without holding the lock.
     */
    public List<File> getProcessedFolders() {
        List<File> copy = new ArrayList<>();
         synchronized (FILE_LIST) {
             copy.addAll(FILE_LIST);
        }
        return copy;
    }

    public boolean clearProcessedFolders() {
        boolean cleared = false;
        synchronized (FILE_LIST) {
            if(finished){
                FILE_LIST.clear();
                cleared = FILE_LIST.isEmpty();
            }
        }
        return cleared;
    }

    /**
     * Returns true only when no search is running and the given list is non-empty once copied in.
     */
    public boolean clearOldAndAddNewProcessedFolders(List<File> folderList){
        boolean added = false;
        synchronized (FILE_LIST) {
            if(finished){
                FILE_LIST.clear();
                if(FILE_LIST.isEmpty()){
                    FILE_LIST.addAll(folderList);
                }

                if(!FILE_LIST.isEmpty()){
                    added = true;
                }
            }
        }
        return added;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale lc) {
        locale = lc;
    }
}
