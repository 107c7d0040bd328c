/*
 * Declares the operations a vault handle offers over its EntryData entries, along with metadata
 * getters, save, export and password calls.
 */
package uniffi.vault_ffi

interface VaultHandleInterface {
    
    fun `addEntry`(`entry`: EntryData)
    
    fun `changePassword`(`newPassword`: String): ULong
    
    fun `entries`(): List<EntryData>
    
    /**
     * The result is nullable, so callers must handle the case where no entry comes back.
     */
    fun `entry`(`id`: String): EntryData?
    
    fun `entryCount`(): UInt
    
    fun `exportEncrypted`(`target`: String): ULong
    
    fun `isDirty`(): Boolean
    
    fun `keyLocked`(): Boolean
    
    fun `path`(): String
    
    fun `removeEntry`(`id`: String): Boolean
    
    fun `save`(): ULong
    
    fun `search`(`keyword`: String): List<EntryData>
    
    fun `searchExact`(`keyword`: String): List<EntryData>
    
    fun `setFavorite`(`id`: String, `favorite`: Boolean): Boolean
    
    fun `title`(): String
    
    fun `updatedAt`(): Long
    
    fun `upsertEntry`(`entry`: EntryData): Boolean
    
    fun `vaultId`(): String
    
    fun `verifyPassword`(`password`: String): Boolean
    
    /**
     * The empty companion object lets other code attach extension functions to the interface.
     */
    companion object
}
