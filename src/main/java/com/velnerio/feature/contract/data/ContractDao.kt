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
     * ABORT means inserting an entity whose id already exists fails. The returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: ContractEntity): Long

    @Update
    suspend fun update(entity: ContractEntity)

    @Query("SELECT * FROM contracts WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<ContractEntity?>

    @Query("SELECT * FROM contracts WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ContractEntity?

    @Query("SELECT * FROM contracts ORDER BY COALESCE(contract_date, '') DESC, created_at DESC")
    fun observeAll(): Flow<List<ContractEntity>>

    @Query("SELECT * FROM contracts ORDER BY COALESCE(contract_date, '') DESC, created_at DESC")
    suspend fun getAll(): List<ContractEntity>

    @Query("DELETE FROM contracts WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Null paths are filtered out.
     */
    @Query("SELECT image_path FROM contracts WHERE image_path IS NOT NULL")
    suspend fun allImagePaths(): List<String>

    /**
     * Like allImagePaths, rows whose image_path is null are left out.
     */
    @Query("SELECT id, image_path FROM contracts WHERE image_path IS NOT NULL")
    suspend fun allImageRefs(): List<ContractImageRef>
}
