/*
 * Unit tests of the vault core through its generated Kotlin bindings, with no Android UI involved.
 * They cover creating and reopening files, the typed errors, changes written before a call
 * returns, search, encrypted export, password change, the password generator and the strength
 * check. Each test makes a fresh file under a TemporaryFolder with newVault and builds entries
 * with entry. Because entry fills every field with fixed values, whole EntryData values can be
 * compared. Handles are released with destroy at the end.
 */
package uniffi.vault_ffi

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The vault core through the bindings, as the app calls it, on files in a temp folder. */
class VaultCoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The master password every new vault is created with.
     */
    private val pw = "Correct-Horse-42"

    /**
     * The secret is derived from the id, there is one PIN field and the timestamps are fixed, so
     * two calls with the same arguments give equal values.
     */
    private fun entry(id: String, title: String, username: String? = null, url: String? = null,
                      tags: List<String> = emptyList(), favorite: Boolean = false) = EntryData(
        id = id, kind = Kind.WEBSITE, title = title, folder = emptyList(), tags = tags, url = url,
        username = username, secret = "s-$id", note = null,
        fields = listOf(FieldData("PIN", "1234", true)), createdAt = 100, updatedAt = 200,
        lastUsedAt = null, favorite = favorite,
    )

    /**
     * The vault's title comes from the file name without its extension, so 我的库.vault gives 我的库.
     */
    private fun newVault(name: String = "我的库.vault"): Pair<File, VaultHandle> {
        val file = File(tmp.root, name)
        return file to createVault(file.path, pw, KdfProfile.MOBILE)
    }

    @Test
    fun reopenKeepsEntriesAndTellsErrorsApart() {
        val (file, vault) = newVault()
        assertEquals("我的库", vault.title())
        val github = entry("1", "GitHub", username = "octo", tags = listOf("dev"))
        vault.addEntry(github)
        vault.addEntry(entry("2", "邮箱"))
        // isDirty is false right after addEntry because the change was already written.
        assertFalse(vault.isDirty())

        val again = openVault(file.path, pw)
        // A second handle on the same file sees both entries in insertion order, with the same
        // vault id and path.
        assertEquals(listOf(github, entry("2", "邮箱")), again.entries())
        assertEquals(vault.vaultId(), again.vaultId())
        assertEquals(file.path, again.path())

        // Each failure maps to its own FfiException subtype: wrong password, a file that is not a
        // vault, a damaged vault, an empty password and a missing file.
        assertThrows(FfiException.BadPassword::class.java) { openVault(file.path, "wrong-Password-1") }
        val text = File(tmp.root, "notes.txt").apply { writeText("这不是密码库，只是一段普通文字。") }
        assertThrows(FfiException.NotAVault::class.java) { openVault(text.path, pw) }
        val damaged = File(tmp.root, "damaged.vault")
        val bytes = file.readBytes()
        // Flips all bits of the byte 20 from the end. The file still starts as the vault did, so
        // the error is Corrupt rather than NotAVault.
        bytes[bytes.size - 20] = (bytes[bytes.size - 20].toInt() xor 0xff).toByte()
        damaged.writeBytes(bytes)
        val e = assertThrows(FfiException.Corrupt::class.java) { openVault(damaged.path, pw) }
        assertTrue(e.message!!.isNotBlank())
        assertThrows(FfiException.InvalidInput::class.java) { openVault(file.path, "") }
        assertThrows(FfiException.Io::class.java) { openVault(File(tmp.root, "none.vault").path, pw) }
        vault.destroy()
        again.destroy()
    }

    @Test
    fun entryChangesAreWrittenBeforeReturning() {
        val (file, vault) = newVault()
        vault.addEntry(entry("a", "Alpha"))
        // A second addEntry with an id already present throws InternalException.
        assertThrows(InternalException::class.java) { vault.addEntry(entry("a", "Again")) }
        // upsertEntry returns true when it inserts and false when it replaces. setFavorite and
        // removeEntry return whether an entry with that id was there.
        assertTrue(vault.upsertEntry(entry("b", "Beta")))
        assertFalse(vault.upsertEntry(entry("b", "Beta 2")))
        assertTrue(vault.setFavorite("a", true))
        assertFalse(vault.setFavorite("missing", true))
        assertTrue(vault.removeEntry("b"))
        assertFalse(vault.removeEntry("b"))
        assertNull(vault.entry("b"))
        assertEquals(1u, vault.entryCount())

        // Reopening from disk shows that every change above was written before its call returned.
        val reopened = openVault(file.path, pw)
        assertEquals(1u, reopened.entryCount())
        val a = reopened.entry("a")
        assertNotNull(a)
        assertTrue(a!!.favorite)
        // Only favorite differs from the entry as added.
        assertEquals(entry("a", "Alpha").copy(favorite = true), a)
        assertTrue(reopened.updatedAt() > 0)
        vault.destroy()
        reopened.destroy()
    }

    @Test
    fun searchIgnoresCaseAndSearchExactMatchesWholeValues() {
        val (_, vault) = newVault()
        vault.addEntry(entry("1", "GitHub", username = "octo@example.com", tags = listOf("Work")))
        vault.addEntry(entry("2", "银行", url = "https://bank.example.cn"))
        vault.addEntry(entry("3", "Notes", tags = listOf("personal")))

        // Sorting the ids keeps the checks independent of result order.
        fun ids(list: List<EntryData>) = list.map { it.id }.sorted()
        assertEquals(listOf("1"), ids(vault.search("github")))
        assertEquals(listOf("1"), ids(vault.search("OCTO")))
        assertEquals(listOf("2"), ids(vault.search("BANK.example")))
        assertEquals(listOf("1"), ids(vault.search("work")))
        assertEquals(listOf("2"), ids(vault.search("银")))
        // example matches entry 1's username and entry 2's URL.
        assertEquals(listOf("1", "2"), ids(vault.search("example")))
        assertEquals(emptyList<String>(), ids(vault.search("nothing")))

        // searchExact matches whole values only, such as a full tag or the full title, so the
        // prefix Git finds nothing.
        assertEquals(listOf("3"), ids(vault.searchExact("personal")))
        assertEquals(listOf("1"), ids(vault.searchExact("GitHub")))
        assertEquals(emptyList<String>(), ids(vault.searchExact("Git")))
        vault.destroy()
    }

    @Test
    fun exportedCopyOpensWithTheVaultPassword() {
        val (_, vault) = newVault()
        vault.addEntry(entry("1", "GitHub"))
        val copy = File(tmp.newFolder("backup"), "copy.vault")
        val written = vault.exportEncrypted(copy.path)
        // exportEncrypted returns the number of bytes written, equal to the copy's size.
        assertEquals(copy.length().toULong(), written)

        val opened = openVault(copy.path, pw)
        assertEquals(vault.entries(), opened.entries())
        // The copy carries the same vault id, so it is the same vault rather than a new one.
        assertEquals(vault.vaultId(), opened.vaultId())
        // A missing parent directory gives an Io error.
        assertThrows(FfiException.Io::class.java) {
            vault.exportEncrypted(File(tmp.root, "no/such/dir/x.vault").path)
        }
        // The handle still saves after exporting, and reports a count above zero.
        assertTrue(vault.save() > 0u)
        vault.destroy()
        opened.destroy()
    }

    @Test
    fun changePasswordReplacesTheOldOne() {
        val (file, vault) = newVault()
        vault.addEntry(entry("1", "GitHub"))
        val next = "Battery-Staple-7"
        // changePassword rewrites the file and returns its new size.
        assertEquals(file.length().toULong(), vault.changePassword(next))

        assertTrue(vault.verifyPassword(next))
        assertFalse(vault.verifyPassword(pw))
        // The old password no longer opens the file.
        assertThrows(FfiException.BadPassword::class.java) { openVault(file.path, pw) }
        val reopened = openVault(file.path, next)
        assertEquals(1u, reopened.entryCount())
        assertThrows(FfiException.InvalidInput::class.java) { vault.changePassword("") }
        vault.destroy()
        reopened.destroy()
    }

    @Test
    fun generatePasswordFollowsTheSpec() {
        // Length 4 with four classes and requireEach leaves exactly one place for each class.
        val spec = GeneratorSpec(4u, uppercase = true, lowercase = true, digits = true, symbols = true,
            excludeAmbiguous = true, requireEach = true)
        // Repeated 50 times because the output is random.
        repeat(50) {
            val p = generatePassword(spec).password
            assertEquals(4, p.length)
            assertTrue(p, p.any { it.isUpperCase() } && p.any { it.isLowerCase() } && p.any { it.isDigit() } &&
                p.any { !it.isLetterOrDigit() })
            // excludeAmbiguous keeps out 0, O, 1, l and I.
            assertTrue(p, p.none { it in "0O1lI" })
        }
        val digits = generatePassword(spec.copy(length = 20u, uppercase = false, lowercase = false, symbols = false,
            excludeAmbiguous = false))
        assertTrue(digits.password.all { it.isDigit() } && digits.password.length == 20)
        // Ten digits give log2(10) ≈ 3.32 bits per character, so 20 digits carry about 66.4 bits,
        // matched to within 1e-9.
        assertEquals(20 * Math.log(10.0) / Math.log(2.0), digits.entropyBits, 1e-9)

        assertThrows(FfiException.InvalidInput::class.java) {
            // A spec with no character class enabled is invalid input.
            generatePassword(spec.copy(uppercase = false, lowercase = false, digits = false, symbols = false))
        }
        // Length 3 is refused for this spec.
        assertThrows(FfiException.InvalidInput::class.java) { generatePassword(spec.copy(length = 3u)) }
    }

    @Test
    fun strengthCheckNamesWhatIsMissing() {
        // The check returns null for an acceptable password and a message otherwise.
        assertNotNull(checkMasterPasswordStrength("abc"))
        assertNotNull(checkMasterPasswordStrength("aaaaaaaaaaaa"))
        // A single character class gives a message naming 种类, and a too-short password gives one
        // naming 8.
        assertTrue(checkMasterPasswordStrength("abcdefgh")!!.contains("种类"))
        assertTrue(checkMasterPasswordStrength("Ab1-")!!.contains("8"))
        assertNull(checkMasterPasswordStrength("Correct-Horse-42"))
    }
}
