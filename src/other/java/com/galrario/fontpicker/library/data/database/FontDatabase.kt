/*
 * Declares the abstract database type with its font DAO accessor, a shared instance slot and two
 * schema migrations that add integer columns to existing tables.
 */
package com.galrario.fontpicker.library.data.database

import dao.FontDao
import f1.p_2
import g1.b_2

abstract class FontDatabase : p_2() {

    abstract fun fontDao(): FontDao

    companion object {
        /**
         * Starts as null and is public and writable. The class has no code that creates or assigns
         * it.
         */
        var instance: FontDatabase? = null

        /**
         *  FontFamily add favourite column
         **/
        val migration3To4: b_2 = object : b_2(3, 4) {
            // DEFAULT 0 NOT NULL gives every existing row the value 0, so adding a NOT NULL column
            // does not fail on rows that are already present.
            override fun a(db: j1.b_2) {
                db.s("ALTER TABLE fontFamily ADD COLUMN isFavourite INTEGER DEFAULT 0 NOT NULL")
            }
        }

        /**
         * FontVariant add slant, width and thickness columns
         **/
        val migration5To6: b_2 = object : b_2(5, 6) {
            // SQLite's ALTER TABLE adds one column per statement, so each column gets its own
            // statement, and every existing row starts at 0 in all three.
            override fun a(db: j1.b_2) {
                db.s("ALTER TABLE fontVariant ADD COLUMN slant INTEGER DEFAULT 0 NOT NULL")
                db.s("ALTER TABLE fontVariant ADD COLUMN width INTEGER DEFAULT 0 NOT NULL")
                db.s("ALTER TABLE fontVariant ADD COLUMN thickness INTEGER DEFAULT 0 NOT NULL")
            }
        }
    }
}
