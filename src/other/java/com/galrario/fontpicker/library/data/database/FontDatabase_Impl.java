/*
 * Defines the SQLite schema of the font database and supplies it through the overridden hooks. d()
 * builds a callback whose a() creates seven tables with their indices and writes an identity hash.
 * The same callback's b() rebuilds the expected layout of every table and compares it, table by
 * table, with what the open database holds, stopping at the first mismatch. c() registers the same
 * seven table names for change tracking, and g(), f() and e() return an empty converter list for
 * FontDao, an empty spec set and an empty list. fontDao() lazily creates one shared FontDao_Impl
 * bound to this database.
 */
package com.galrario.fontpicker.library.data.database;

import android.content.Context;

import androidx.room.InvalidationTracker;

import f1.k_2;
import f1.t_2;

import dao.FontDao;
import dao.FontDao_Impl;

import j1.d_2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FontDatabase_Impl extends FontDatabase {
  // Cached DAO, filled on first use by fontDao(). It is volatile so the unlocked read there sees
  // either null or a fully constructed instance, never a half-built one.
  public volatile FontDao _fontDao;

  @Override
  public d_2 d(k_2 configuration) {
    // The callback is constructed with 6, the schema version named in a(). Of the two strings
    // passed after it, the first equals the identity hash that a() writes into room_master_table,
    // so a schema change must update both places together.
    final t_2 _openCallback = new t_2(configuration, new t_2.a_2(6) {
      // Creates all tables and indices of schema version 6.
      @Override
      public void a(j1.b_2 _db) {
        // Tables are created parents first: fontFamily before the two tables whose foreign keys
        // point at it, and fontCategory and fontSubset before the cross-reference tables. IF NOT
        // EXISTS lets the statements run against a file where some tables already exist without
        // raising an error.
        _db.s("CREATE TABLE IF NOT EXISTS `fontFamily` (`familyId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `familyName` TEXT NOT NULL, `familyVersion` TEXT NOT NULL, `currentVariantIdx` INTEGER NOT NULL, `isFavourite` INTEGER NOT NULL)");
        // Variants point at their family through fontFamilyId with ON DELETE CASCADE, so with
        // foreign key enforcement on, deleting a family row also deletes its variants.
        _db.s("CREATE TABLE IF NOT EXISTS `fontVariant` (`variantId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fontFamilyId` INTEGER NOT NULL, `variantName` TEXT NOT NULL, `filePath` TEXT NOT NULL, `isDownloaded` INTEGER NOT NULL, `slant` INTEGER NOT NULL, `width` INTEGER NOT NULL, `thickness` INTEGER NOT NULL, FOREIGN KEY(`fontFamilyId`) REFERENCES `fontFamily`(`familyId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign key column, so finding or cascading the variants of one family does
        // not scan the whole table.
        _db.s("CREATE INDEX IF NOT EXISTS `index_fontVariant_fontFamilyId` ON `fontVariant` (`fontFamilyId`)");
        // Categories and subsets have no numeric id; the text name itself is the primary key, and
        // the cross-reference tables store that name in their categoryId and subsetId columns.
        _db.s("CREATE TABLE IF NOT EXISTS `fontCategory` (`categoryName` TEXT NOT NULL, PRIMARY KEY(`categoryName`))");
        _db.s("CREATE TABLE IF NOT EXISTS `fontSubset` (`subsetName` TEXT NOT NULL, PRIMARY KEY(`subsetName`))");
        // popularity, trending and defaultSort are the only columns of the seven tables that allow
        // NULL; b() mirrors this by marking those three as not required.
        _db.s("CREATE TABLE IF NOT EXISTS `fontMetadata` (`metadataId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lastModified` INTEGER NOT NULL, `popularity` INTEGER, `trending` INTEGER, `defaultSort` INTEGER, `styleCount` INTEGER NOT NULL, `fontFamilyId` INTEGER NOT NULL, FOREIGN KEY(`fontFamilyId`) REFERENCES `fontFamily`(`familyId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.s("CREATE INDEX IF NOT EXISTS `index_fontMetadata_fontFamilyId` ON `fontMetadata` (`fontFamilyId`)");
        // The composite primary key allows each metadata/category pair only once. Both foreign
        // keys cascade, so deleting either the metadata row or the category removes the link rows.
        _db.s("CREATE TABLE IF NOT EXISTS `FontMetaCategoryCrossRef` (`metadataId` INTEGER NOT NULL, `categoryId` TEXT NOT NULL, PRIMARY KEY(`metadataId`, `categoryId`), FOREIGN KEY(`metadataId`) REFERENCES `fontMetadata`(`metadataId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`categoryId`) REFERENCES `fontCategory`(`categoryName`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.s("CREATE INDEX IF NOT EXISTS `index_FontMetaCategoryCrossRef_metadataId` ON `FontMetaCategoryCrossRef` (`metadataId`)");
        _db.s("CREATE INDEX IF NOT EXISTS `index_FontMetaCategoryCrossRef_categoryId` ON `FontMetaCategoryCrossRef` (`categoryId`)");
        _db.s("CREATE TABLE IF NOT EXISTS `FontMetaSubsetCrossRef` (`metadataId` INTEGER NOT NULL, `subsetId` TEXT NOT NULL, PRIMARY KEY(`metadataId`, `subsetId`), FOREIGN KEY(`metadataId`) REFERENCES `fontMetadata`(`metadataId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`subsetId`) REFERENCES `fontSubset`(`subsetName`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.s("CREATE INDEX IF NOT EXISTS `index_FontMetaSubsetCrossRef_metadataId` ON `FontMetaSubsetCrossRef` (`metadataId`)");
        _db.s("CREATE INDEX IF NOT EXISTS `index_FontMetaSubsetCrossRef_subsetId` ON `FontMetaSubsetCrossRef` (`subsetId`)");
        // Holds a single row at id 42; INSERT OR REPLACE overwrites that row instead of adding
        // another, so running a() again still leaves one identity hash.
        _db.s("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.s("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '169c3be3dc65905c1f3c46db87de0bd3')");
      }

      // Compares the expected table layout with the one found in the database.
      @Override
      public t_2.b_2 b(j1.b_2 _db) {
        // Each table gets a description made of columns, foreign keys and indices, and every part
        // must agree with the SQL in a(). The fourth column argument follows the primary key: 0
        // for ordinary columns, 1 for a single key column, and 1 and 2 for the two columns of a
        // composite key in declared order. A mismatch returns at once with a false result, leaving
        // later tables unchecked.
        final HashMap<String, i1.d_2.a_2> _columnsFontFamily = new HashMap<String, i1.d_2.a_2>(5);
        _columnsFontFamily.put("familyId", new i1.d_2.a_2("familyId", "INTEGER", true, 1, null, 1));
        _columnsFontFamily.put("familyName", new i1.d_2.a_2("familyName", "TEXT", true, 0, null, 1));
        _columnsFontFamily.put("familyVersion", new i1.d_2.a_2("familyVersion", "TEXT", true, 0, null, 1));
        _columnsFontFamily.put("currentVariantIdx", new i1.d_2.a_2("currentVariantIdx", "INTEGER", true, 0, null, 1));
        _columnsFontFamily.put("isFavourite", new i1.d_2.a_2("isFavourite", "INTEGER", true, 0, null, 1));
        final HashSet<i1.d_2.b_2> _foreignKeysFontFamily = new HashSet<i1.d_2.b_2>(0);
        final HashSet<i1.d_2.d_3> _indicesFontFamily = new HashSet<i1.d_2.d_3>(0);
        final i1.d_2 _infoFontFamily = new i1.d_2("fontFamily", _columnsFontFamily, _foreignKeysFontFamily, _indicesFontFamily);
        final i1.d_2 _existingFontFamily = i1.d_2.a(_db, "fontFamily");
        if (! _infoFontFamily.equals(_existingFontFamily)) {
          // The message names the table and its entity class and prints both descriptions, so the
          // differing column, key or index can be read from it.
          return new t_2.b_2(false, "fontFamily(com.galrario.fontpicker.library.data.database.entity.GoogleFontFamily).\n"
                  + " Expected:\n" + _infoFontFamily + "\n"
                  + " Found:\n" + _existingFontFamily);
        }
        final HashMap<String, i1.d_2.a_2> _columnsFontVariant = new HashMap<String, i1.d_2.a_2>(8);
        _columnsFontVariant.put("variantId", new i1.d_2.a_2("variantId", "INTEGER", true, 1, null, 1));
        _columnsFontVariant.put("fontFamilyId", new i1.d_2.a_2("fontFamilyId", "INTEGER", true, 0, null, 1));
        _columnsFontVariant.put("variantName", new i1.d_2.a_2("variantName", "TEXT", true, 0, null, 1));
        _columnsFontVariant.put("filePath", new i1.d_2.a_2("filePath", "TEXT", true, 0, null, 1));
        _columnsFontVariant.put("isDownloaded", new i1.d_2.a_2("isDownloaded", "INTEGER", true, 0, null, 1));
        _columnsFontVariant.put("slant", new i1.d_2.a_2("slant", "INTEGER", true, 0, null, 1));
        _columnsFontVariant.put("width", new i1.d_2.a_2("width", "INTEGER", true, 0, null, 1));
        _columnsFontVariant.put("thickness", new i1.d_2.a_2("thickness", "INTEGER", true, 0, null, 1));
        final HashSet<i1.d_2.b_2> _foreignKeysFontVariant = new HashSet<i1.d_2.b_2>(1);
        // Must agree with the foreign key clause of the fontVariant CREATE statement: same
        // referenced table, same actions, and the same local and referenced column lists.
        _foreignKeysFontVariant.add(new i1.d_2.b_2("fontFamily", "CASCADE", "NO ACTION", Arrays.asList("fontFamilyId"), Arrays.asList("familyId")));
        final HashSet<i1.d_2.d_3> _indicesFontVariant = new HashSet<i1.d_2.d_3>(1);
        // The index name, column and ASC order have to match the CREATE INDEX statement in a();
        // renaming the index in only one place makes this check fail.
        _indicesFontVariant.add(new i1.d_2.d_3("index_fontVariant_fontFamilyId", false, Arrays.asList("fontFamilyId"), Arrays.asList("ASC")));
        final i1.d_2 _infoFontVariant = new i1.d_2("fontVariant", _columnsFontVariant, _foreignKeysFontVariant, _indicesFontVariant);
        final i1.d_2 _existingFontVariant = i1.d_2.a(_db, "fontVariant");
        if (! _infoFontVariant.equals(_existingFontVariant)) {
          return new t_2.b_2(false, "fontVariant(com.galrario.fontpicker.library.data.database.entity.GoogleFontVariant).\n"
                  + " Expected:\n" + _infoFontVariant + "\n"
                  + " Found:\n" + _existingFontVariant);
        }
        final HashMap<String, i1.d_2.a_2> _columnsFontCategory = new HashMap<String, i1.d_2.a_2>(1);
        _columnsFontCategory.put("categoryName", new i1.d_2.a_2("categoryName", "TEXT", true, 1, null, 1));
        final HashSet<i1.d_2.b_2> _foreignKeysFontCategory = new HashSet<i1.d_2.b_2>(0);
        final HashSet<i1.d_2.d_3> _indicesFontCategory = new HashSet<i1.d_2.d_3>(0);
        final i1.d_2 _infoFontCategory = new i1.d_2("fontCategory", _columnsFontCategory, _foreignKeysFontCategory, _indicesFontCategory);
        final i1.d_2 _existingFontCategory = i1.d_2.a(_db, "fontCategory");
        if (! _infoFontCategory.equals(_existingFontCategory)) {
          return new t_2.b_2(false, "fontCategory(com.galrario.fontpicker.library.data.database.entity.GoogleFontCategory).\n"
                  + " Expected:\n" + _infoFontCategory + "\n"
                  + " Found:\n" + _existingFontCategory);
        }
        final HashMap<String, i1.d_2.a_2> _columnsFontSubset = new HashMap<String, i1.d_2.a_2>(1);
        _columnsFontSubset.put("subsetName", new i1.d_2.a_2("subsetName", "TEXT", true, 1, null, 1));
        final HashSet<i1.d_2.b_2> _foreignKeysFontSubset = new HashSet<i1.d_2.b_2>(0);
        final HashSet<i1.d_2.d_3> _indicesFontSubset = new HashSet<i1.d_2.d_3>(0);
        final i1.d_2 _infoFontSubset = new i1.d_2("fontSubset", _columnsFontSubset, _foreignKeysFontSubset, _indicesFontSubset);
        final i1.d_2 _existingFontSubset = i1.d_2.a(_db, "fontSubset");
        if (! _infoFontSubset.equals(_existingFontSubset)) {
          return new t_2.b_2(false, "fontSubset(com.galrario.fontpicker.library.data.database.entity.GoogleFontSubset).\n"
                  + " Expected:\n" + _infoFontSubset + "\n"
                  + " Found:\n" + _existingFontSubset);
        }
        final HashMap<String, i1.d_2.a_2> _columnsFontMetadata = new HashMap<String, i1.d_2.a_2>(7);
        _columnsFontMetadata.put("metadataId", new i1.d_2.a_2("metadataId", "INTEGER", true, 1, null, 1));
        _columnsFontMetadata.put("lastModified", new i1.d_2.a_2("lastModified", "INTEGER", true, 0, null, 1));
        // These three columns pass false where every other column passes true, matching their
        // missing NOT NULL in a().
        _columnsFontMetadata.put("popularity", new i1.d_2.a_2("popularity", "INTEGER", false, 0, null, 1));
        _columnsFontMetadata.put("trending", new i1.d_2.a_2("trending", "INTEGER", false, 0, null, 1));
        _columnsFontMetadata.put("defaultSort", new i1.d_2.a_2("defaultSort", "INTEGER", false, 0, null, 1));
        _columnsFontMetadata.put("styleCount", new i1.d_2.a_2("styleCount", "INTEGER", true, 0, null, 1));
        _columnsFontMetadata.put("fontFamilyId", new i1.d_2.a_2("fontFamilyId", "INTEGER", true, 0, null, 1));
        final HashSet<i1.d_2.b_2> _foreignKeysFontMetadata = new HashSet<i1.d_2.b_2>(1);
        _foreignKeysFontMetadata.add(new i1.d_2.b_2("fontFamily", "CASCADE", "NO ACTION", Arrays.asList("fontFamilyId"), Arrays.asList("familyId")));
        final HashSet<i1.d_2.d_3> _indicesFontMetadata = new HashSet<i1.d_2.d_3>(1);
        _indicesFontMetadata.add(new i1.d_2.d_3("index_fontMetadata_fontFamilyId", false, Arrays.asList("fontFamilyId"), Arrays.asList("ASC")));
        final i1.d_2 _infoFontMetadata = new i1.d_2("fontMetadata", _columnsFontMetadata, _foreignKeysFontMetadata, _indicesFontMetadata);
        final i1.d_2 _existingFontMetadata = i1.d_2.a(_db, "fontMetadata");
        if (! _infoFontMetadata.equals(_existingFontMetadata)) {
          return new t_2.b_2(false, "fontMetadata(com.galrario.fontpicker.library.data.database.entity.FontMetadata).\n"
                  + " Expected:\n" + _infoFontMetadata + "\n"
                  + " Found:\n" + _existingFontMetadata);
        }
        final HashMap<String, i1.d_2.a_2> _columnsFontMetaCategoryCrossRef = new HashMap<String, i1.d_2.a_2>(2);
        _columnsFontMetaCategoryCrossRef.put("metadataId", new i1.d_2.a_2("metadataId", "INTEGER", true, 1, null, 1));
        _columnsFontMetaCategoryCrossRef.put("categoryId", new i1.d_2.a_2("categoryId", "TEXT", true, 2, null, 1));
        final HashSet<i1.d_2.b_2> _foreignKeysFontMetaCategoryCrossRef = new HashSet<i1.d_2.b_2>(2);
        // Both foreign keys are listed here; the set is compared as a whole, so an extra or
        // missing key in the database is a mismatch.
        _foreignKeysFontMetaCategoryCrossRef.add(new i1.d_2.b_2("fontMetadata", "CASCADE", "NO ACTION", Arrays.asList("metadataId"), Arrays.asList("metadataId")));
        _foreignKeysFontMetaCategoryCrossRef.add(new i1.d_2.b_2("fontCategory", "CASCADE", "NO ACTION", Arrays.asList("categoryId"), Arrays.asList("categoryName")));
        final HashSet<i1.d_2.d_3> _indicesFontMetaCategoryCrossRef = new HashSet<i1.d_2.d_3>(2);
        _indicesFontMetaCategoryCrossRef.add(new i1.d_2.d_3("index_FontMetaCategoryCrossRef_metadataId", false, Arrays.asList("metadataId"), Arrays.asList("ASC")));
        _indicesFontMetaCategoryCrossRef.add(new i1.d_2.d_3("index_FontMetaCategoryCrossRef_categoryId", false, Arrays.asList("categoryId"), Arrays.asList("ASC")));
        final i1.d_2 _infoFontMetaCategoryCrossRef = new i1.d_2("FontMetaCategoryCrossRef", _columnsFontMetaCategoryCrossRef, _foreignKeysFontMetaCategoryCrossRef, _indicesFontMetaCategoryCrossRef);
        final i1.d_2 _existingFontMetaCategoryCrossRef = i1.d_2.a(_db, "FontMetaCategoryCrossRef");
        if (! _infoFontMetaCategoryCrossRef.equals(_existingFontMetaCategoryCrossRef)) {
          return new t_2.b_2(false, "FontMetaCategoryCrossRef(com.galrario.fontpicker.library.data.database.entity.FontMetaCategoryCrossRef).\n"
                  + " Expected:\n" + _infoFontMetaCategoryCrossRef + "\n"
                  + " Found:\n" + _existingFontMetaCategoryCrossRef);
        }
        final HashMap<String, i1.d_2.a_2> _columnsFontMetaSubsetCrossRef = new HashMap<String, i1.d_2.a_2>(2);
        _columnsFontMetaSubsetCrossRef.put("metadataId", new i1.d_2.a_2("metadataId", "INTEGER", true, 1, null, 1));
        _columnsFontMetaSubsetCrossRef.put("subsetId", new i1.d_2.a_2("subsetId", "TEXT", true, 2, null, 1));
        final HashSet<i1.d_2.b_2> _foreignKeysFontMetaSubsetCrossRef = new HashSet<i1.d_2.b_2>(2);
        _foreignKeysFontMetaSubsetCrossRef.add(new i1.d_2.b_2("fontMetadata", "CASCADE", "NO ACTION", Arrays.asList("metadataId"), Arrays.asList("metadataId")));
        _foreignKeysFontMetaSubsetCrossRef.add(new i1.d_2.b_2("fontSubset", "CASCADE", "NO ACTION", Arrays.asList("subsetId"), Arrays.asList("subsetName")));
        final HashSet<i1.d_2.d_3> _indicesFontMetaSubsetCrossRef = new HashSet<i1.d_2.d_3>(2);
        _indicesFontMetaSubsetCrossRef.add(new i1.d_2.d_3("index_FontMetaSubsetCrossRef_metadataId", false, Arrays.asList("metadataId"), Arrays.asList("ASC")));
        _indicesFontMetaSubsetCrossRef.add(new i1.d_2.d_3("index_FontMetaSubsetCrossRef_subsetId", false, Arrays.asList("subsetId"), Arrays.asList("ASC")));
        final i1.d_2 _infoFontMetaSubsetCrossRef = new i1.d_2("FontMetaSubsetCrossRef", _columnsFontMetaSubsetCrossRef, _foreignKeysFontMetaSubsetCrossRef, _indicesFontMetaSubsetCrossRef);
        final i1.d_2 _existingFontMetaSubsetCrossRef = i1.d_2.a(_db, "FontMetaSubsetCrossRef");
        if (! _infoFontMetaSubsetCrossRef.equals(_existingFontMetaSubsetCrossRef)) {
          return new t_2.b_2(false, "FontMetaSubsetCrossRef(com.galrario.fontpicker.library.data.database.entity.FontMetaSubsetCrossRef).\n"
                  + " Expected:\n" + _infoFontMetaSubsetCrossRef + "\n"
                  + " Found:\n" + _existingFontMetaSubsetCrossRef);
        }
        // Reached only after all seven tables compared equal; the result then carries no message.
        return new t_2.b_2(true, null);
      }
    }, "169c3be3dc65905c1f3c46db87de0bd3", "18626604b044b6811c64a115dd7314fd");
    // Context and name are read from the configuration and passed unchanged to the object returned
    // below.
    final Context context = configuration.b;
    final String name = configuration.c;
    // Checked before anything is constructed, so a missing context fails here with a clear message
    // rather than later.
    if (context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    // Fails unless the configured open helper factory is the framework one.
    final k1.c_2 openHelperFactory = (k1.c_2) configuration.a;
    // A new object is returned on every call, built from the context, the name and the callback
    // defined above.
    return new k1.b_2(context, name, _openCallback, false);
  }

  @Override
  public InvalidationTracker c() {
    // The schema has no shadow tables and no views, so both maps stay empty. The seven names
    // passed after them must match the CREATE TABLE statements in a(); a table missing from this
    // list would not be tracked for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "fontFamily","fontVariant","fontCategory","fontSubset","fontMetadata","FontMetaCategoryCrossRef","FontMetaSubsetCrossRef");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> g() {
    // FontDao maps to an empty list because it needs no type converters. The map is a fresh
    // HashMap on each call.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FontDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends g1.a_2>> f() {
    // No auto-migration specs exist, so a new empty set is returned on each call.
    final HashSet<Class<? extends g1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends g1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<g1.b_2> e(
      Map<Class<? extends g1.a_2>, g1.a_2> autoMigrationSpecs) {
    // Ignores the map it receives. Arrays.asList over a zero-length array gives a fixed-size empty
    // list, so a caller's add on it throws UnsupportedOperationException.
    return Arrays.asList(new g1.b_2[0]);
  }

  @Override
  public FontDao fontDao() {
    // Fast path: once the DAO exists it is returned without taking the lock.
    if (_fontDao != null) {
      return _fontDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because two threads can both see null above; without this
        // second check each could build its own FontDao_Impl and the later one would replace the
        // first.
        if(_fontDao == null) {
          _fontDao = new FontDao_Impl(this);
        }
        return _fontDao;
      }
    }
  }
}
