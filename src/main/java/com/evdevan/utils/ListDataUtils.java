/*
 * Keeps the rows of the list screens in static lists, so each screen finds its rows again on the
 * next visit for as long as the process lives. Most fields are flat row lists, each row a string
 * map; the Info*_mArray fields and PaperListActivity_mArray hold one row list per subgroup or
 * category. Only PaperListActivity_mArray uses CategoryLists, so reading any index creates the
 * missing row lists; the others must be filled with add before get.
 */
package com.evdevan.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists that stay loaded between visits of the list screens. clearAll() empties them all (after
 * a logout, or when a screen finds its cache gone).
 */
public class ListDataUtils {

    /** A list of row lists that grows to the index asked for, one row list per category. */
    public static class CategoryLists extends ArrayList<ArrayList<HashMap<String, String>>> {
        /**
         * Pads with empty row lists up to index, then returns the list at that index: on an empty
         * list, get(2) adds three lists and returns the third. Only get grows the list; set,
         * remove and a negative index behave as in ArrayList.
         */
        @Override
        public ArrayList<HashMap<String, String>> get(int index) {
            while (size() <= index) {
                add(new ArrayList<HashMap<String, String>>());
            }
            return super.get(index);
        }
    }

    /**
     * The fields are public and not final, so a screen may replace a list; clearAll then clears
     * whatever object the field holds at that moment.
     */
    public static ArrayList<HashMap<String, String>> MypaperListActivity_mArray = rows();
    public static ArrayList<HashMap<String, String>> ScreeningActivity_mArray = rows();
    public static ArrayList<HashMap<String, String>> ScreeningPublishActivity_mArray = rows();

    // InformationListStyle1Activity: the subgroups of each meeting group, and one row list per subgroup
    public static ArrayList<HashMap<String, String>> Info1_subArray = rows();
    public static ArrayList<HashMap<String, String>> Info2_subArray = rows();
    public static ArrayList<HashMap<String, String>> Info3_subArray = rows();
    public static ArrayList<ArrayList<HashMap<String, String>>> Info1_mArray = new ArrayList<ArrayList<HashMap<String, String>>>();
    public static ArrayList<ArrayList<HashMap<String, String>>> Info2_mArray = new ArrayList<ArrayList<HashMap<String, String>>>();
    public static ArrayList<ArrayList<HashMap<String, String>>> Info3_mArray = new ArrayList<ArrayList<HashMap<String, String>>>();

    // PaperListActivity: indexed by the paper category's position
    public static ArrayList<ArrayList<HashMap<String, String>>> PaperListActivity_mArray = new CategoryLists();

    // StudyInfoListActivity
    public static ArrayList<HashMap<String, String>> study_kaoyan_mArray = rows();
    public static ArrayList<HashMap<String, String>> study_liuxue_mArray = rows();
    public static ArrayList<HashMap<String, String>> study_match_mArray = rows();
    public static ArrayList<HashMap<String, String>> study_kaozheng_mArray = rows();
    public static ArrayList<HashMap<String, String>> study_computer_mArray = rows();
    public static ArrayList<HashMap<String, String>> study_cet_mArray = rows();
    public static ArrayList<HashMap<String, String>> study_paperinc_mArray = rows();
    public static ArrayList<HashMap<String, String>> study_homework_mArray = rows();

    // JobInfoListActivity
    public static ArrayList<HashMap<String, String>> job_gwy_mArray = rows();
    public static ArrayList<HashMap<String, String>> job_sy_mArray = rows();
    public static ArrayList<HashMap<String, String>> job_guoqi_mArray = rows();
    public static ArrayList<HashMap<String, String>> job_wq_mArray = rows();
    public static ArrayList<HashMap<String, String>> job_my_mArray = rows();
    public static ArrayList<HashMap<String, String>> job_jz_mArray = rows();

    // InformationListStyle2Activity
    public static ArrayList<HashMap<String, String>> match_mArray = rows();
    public static ArrayList<HashMap<String, String>> research_mArray = rows();
    public static ArrayList<HashMap<String, String>> computer_mArray = rows();
    public static ArrayList<HashMap<String, String>> english_mArray = rows();
    public static ArrayList<HashMap<String, String>> instruction_mArray = rows();
    public static ArrayList<HashMap<String, String>> paperlead_mArray = rows();
    public static ArrayList<HashMap<String, String>> options_mArray = rows();

    /** Empties every list; the list objects stay, so screens holding them see them empty. */
    public static void clearAll() {
        // Every static list field above appears once in this array; a new static list must be
        // added here as well, or it will keep its rows through clearAll.
        for (ArrayList<?> list : new ArrayList<?>[] {MypaperListActivity_mArray, ScreeningActivity_mArray,
                ScreeningPublishActivity_mArray, Info1_subArray, Info2_subArray, Info3_subArray,
                Info1_mArray, Info2_mArray, Info3_mArray, PaperListActivity_mArray,
                study_kaoyan_mArray, study_liuxue_mArray, study_match_mArray, study_kaozheng_mArray,
                study_computer_mArray, study_cet_mArray, study_paperinc_mArray, study_homework_mArray,
                job_gwy_mArray, job_sy_mArray, job_guoqi_mArray, job_wq_mArray, job_my_mArray, job_jz_mArray,
                match_mArray, research_mArray, computer_mArray, english_mArray, instruction_mArray,
                paperlead_mArray, options_mArray}) {
            // For the nested lists this empties only the outer list: a row list a screen already
            // holds keeps its rows, and for PaperListActivity_mArray the next get creates fresh
            // empty ones.
            list.clear();
        }
    }

    /**
     * Each call returns a new list, so no two fields share a list object.
     */
    private static ArrayList<HashMap<String, String>> rows() {
        return new ArrayList<HashMap<String, String>>();
    }
}
