/*
 * Declares the Room queries for the contracts table: writes, lookups by id, newest-first listings,
 * deletion by id and reads of stored image paths. Flow-returning queries emit again whenever the
 * table changes, while suspend ones read once.
 */
package com.velnerio.feature.contract.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContractDao {
    /**
     * With REPLACE, inserting an entity whose id already exists replaces that row; the returned
     * Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ContractEntity): Long

    @Update
    suspend fun update(entity: ContractEntity)

    @Query("SELECT * FROM contracts WHERE id = :id")
    fun observeById(id: Long): Flow<ContractEntity?>

    @Query("SELECT * FROM contracts WHERE id = :id")
    suspend fun getById(id: Long): ContractEntity?

    @Query("SELECT * FROM contracts ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<ContractEntity>>

    @Query("SELECT * FROM contracts ORDER BY updated_at DESC")
    suspend fun getAll(): List<ContractEntity>

    @Query("DELETE FROM contracts WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Skips rows whose path is null or empty, so only usable path strings come back.
     */
    @Query("SELECT image_path FROM contracts WHERE image_path IS NOT NULL AND image_path != ''")
    suspend fun allImagePaths(): List<String>

    /**
     * Unlike allImagePaths, this returns every row, including those with no image.
     */
    @Query("SELECT id, image_path FROM contracts")
    suspend fun allImageRefs(): List<ContractImageRef>
}
