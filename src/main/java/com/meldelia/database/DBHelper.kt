/*
 * Keeps titles in one SQLite table keyed by title key and company code, and gives them to screens
 * with a fallback default. getInstance creates the single helper. The static getTitleName and
 * saveLanguageData only use an existing helper, so before getInstance they return the default or
 * do nothing. Saving replaces a company's rows in one transaction, and an upgrade drops the table.
 */
package com.meldelia.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.meldelia.utils.AppConstants
import com.meldelia.web.LangModel

/**
 * [DBHelper] keeps the screen and menu titles of each company (the `reslangdata` call) in the app's database
 */
class DBHelper private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, AppConstants.DATABASENAME, null, AppConstants.DATABASEVERSION) {

    companion object {
        private const val TABLE_LANGUAGE = "language_titles"
        private const val COLUMN_KEY = "lang_key"
        private const val COLUMN_VALUE = "lang_value"
        private const val COLUMN_COMPANY_CODE = "company_code"
        private const val COLUMN_LANG_CODE = "lang_code"

        private var mInstance: DBHelper? = null

        @Synchronized
        fun getInstance(context: Context): DBHelper {
            if (mInstance == null) {
                mInstance = DBHelper(context)
            }
            return mInstance!!
        }

        /**
         * Title saved for [key] of the company [companyCode], else [defaultValue]
         */
        fun getTitleName(key: String, companyCode: String?, defaultValue: String): String {
            val dbHelper = mInstance ?: return defaultValue
            // A null companyCode is queried as the empty string.
            val cursor = dbHelper.readableDatabase.query(
                TABLE_LANGUAGE, arrayOf(COLUMN_VALUE),
                "$COLUMN_KEY = ? AND $COLUMN_COMPANY_CODE = ?", arrayOf(key, companyCode ?: ""),
                null, null, null
            )
            // use closes the cursor on every path, including the early return.
            cursor.use {
                if (it.moveToFirst()) {
                    val value = it.getString(0)
                    // A missing row or a null or empty value falls back to defaultValue; the
                    // primary key allows at most one row.
                    if (!value.isNullOrEmpty()) return value
                }
            }
            return defaultValue
        }

        /**
         * Replaces the titles of the company [companyCode] with the ones of [langModel]
         */
        fun saveLanguageData(companyCode: String, langModel: LangModel) {
            val dbHelper = mInstance ?: return
            val db = dbHelper.writableDatabase
            db.beginTransaction()
            try {
                // Clearing first drops keys that are missing from the new data.
                db.delete(TABLE_LANGUAGE, "$COLUMN_COMPANY_CODE = ?", arrayOf(companyCode))
                val titles = ArrayList<LangModel.SuResLanguage>()
                langModel.suResLanguage?.let { titles.addAll(it) }
                langModel.suLeftMenu?.let { titles.addAll(it) }
                for (title in titles) {
                    val values = ContentValues()
                    values.put(COLUMN_KEY, title.langKey)
                    values.put(COLUMN_VALUE, title.langValue)
                    values.put(COLUMN_COMPANY_CODE, companyCode)
                    values.put(COLUMN_LANG_CODE, title.langCode)
                    // CONFLICT_REPLACE keeps the last entry per key, so a suLeftMenu title
                    // overrides a suResLanguage title with the same langKey.
                    db.insertWithOnConflict(TABLE_LANGUAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
                db.setTransactionSuccessful()
            } finally {
                // If anything in the block throws before setTransactionSuccessful, this rolls back
                // and the old titles stay.
                db.endTransaction()
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_LANGUAGE ($COLUMN_KEY TEXT NOT NULL, $COLUMN_VALUE TEXT, " +
                    "$COLUMN_COMPANY_CODE TEXT NOT NULL, $COLUMN_LANG_CODE TEXT, " +
                    "PRIMARY KEY ($COLUMN_KEY, $COLUMN_COMPANY_CODE))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Titles are gone after a version change until saveLanguageData runs again.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_LANGUAGE")
        onCreate(db)
    }
}
