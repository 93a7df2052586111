// Stand-in for the LFilePicker library's Constant class, written for this project (not the library).
package com.leon.lfilepickerlibrary.utils;

public class Constant {
    // Extra holding the chosen paths as an ArrayList<String>.
    public static final String RESULT_INFO = "paths";
}
