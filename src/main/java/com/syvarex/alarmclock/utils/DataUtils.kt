/*
 * Stores the alarm list as one Java-serialized object in the file Constant.CACHE_PATH under the
 * app's external files directory. init fixes that directory and must run first. save overwrites
 * the file with the whole list, and list reads it back into a new ArrayList on each access. Errors
 * on either side are printed and swallowed.
 */
package com.syvarex.alarmclock.utils

import android.content.Context
import com.syvarex.alarmclock.Constant
import com.syvarex.alarmclock.model.AlarmClockEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class DataUtils {

    companion object {

        var dirPath: String = ""

        var context: Context? = null

        /**
         * Must be called before save or list, because both build their file path from dirPath.
         */
        fun init(context: Context) {
            this.context = context
            val file = this.context!!.getExternalFilesDir(null)
            dirPath = file.toString()
            val dir = File(dirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }

        fun save(entities: List<AlarmClockEntity>) {
            // A failed write only prints a stack trace; the caller is not told.
            var file = File(dirPath + File.separator + Constant.CACHE_PATH)
            try {
                val objectOutputStream = ObjectOutputStream(FileOutputStream(file))
                objectOutputStream.writeObject(entities)
                objectOutputStream.flush()
                objectOutputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        val list: List<AlarmClockEntity>
            get() {
                val file = File(dirPath + File.separator + Constant.CACHE_PATH)
                val list = ArrayList<AlarmClockEntity>()
                // On first use the file is created empty; reading it then throws an EOF error,
                // which the catch turns into an empty list.
                if (!file.exists()) {
                    file.createNewFile()
                }
                try {
                    // use closes the file also when reading it throws.
                    FileInputStream(file).use { inputStream ->
                        val objectInputStream = ObjectInputStream(inputStream)
                        val datas = objectInputStream.readObject() as ArrayList<*>
                        for (data in datas) {
                            // An element that is not an entity throws ClassCastException, leaving
                            // only the entries read before it in the result.
                            list.add(data as AlarmClockEntity)
                        }
                        objectInputStream.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return list
            }
    }
}
