package data.coroutines

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The app's SQLite database: the section cache (table section_items). Reads run on [queryDispatcher],
 * transactions one at a time on [transactionDispatcher].
 */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, "app.db", null, 1) {
    val queryDispatcher = Dispatchers.IO
    val transactionDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE section_items (section_id TEXT NOT NULL, position INTEGER NOT NULL, json TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    val isOpen get() = writableDatabase.isOpen

    /** Whether the calling thread is inside a transaction. */
    fun inTransaction() = writableDatabase.inTransaction()
}
