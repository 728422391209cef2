/*
 * Runs under Robolectric, which supplies the Android framework, and drives each unit through its
 * public calls: DeviceInfo against shadowed connectivity, package manager and Build values; the
 * toArray helpers against ordinary and misreporting collections; RandomProvider and
 * PdfGenerateImage against reseeded thread Randoms; FragmentState through its status values;
 * PurchaseVerifier against key pairs made per run. The tests touch shared state, namely the
 * application Context, static Build fields and the shared provider's Random, and SDK_INT, changed
 * by reflection, is restored in a finally block.
 */
@file:Suppress("DEPRECATION") // NetworkInfo is what DeviceInfo reads

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import collections.toArray as copyToArray
import collections.toArrayInto as copyToArrayInto
import device.DeviceInfo
import device.PurchaseVerifier
import editor.FragmentState
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.Random
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import pdf.PdfGenerateImage
import platform.RandomFactory
import random.RandomProvider
import random.ThreadRandom

/** Library parts with no caller in the app, and the purchase signature check. */
@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    /**
     * A getter, so every use fetches the application Robolectric set up for the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun deviceInfoNetworkInstallerEmulatorAndVersionChecks() {
        // A null Context is expected to give false rather than throw.
        assertFalse(DeviceInfo.isNetworkConnected(null))
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // newInstance takes detailed state, type, subtype, availability and state; the connected
        // and disconnected cases differ only in the two states.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertTrue(DeviceInfo.isNetworkConnected(app))
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertFalse(DeviceInfo.isNetworkConnected(app))
        cm.setActiveNetworkInfo(null)
        assertFalse(DeviceInfo.isNetworkConnected(app))

        // A null Context gives the text "null", not a null String.
        assertEquals("null", DeviceInfo.getPackageName(null))
        assertEquals("com.ixtafen.quicksketchdrawplus", DeviceInfo.getPackageName(app))

        assertFalse(DeviceInfo.isInstalledFromStore(null))
        assertFalse(DeviceInfo.isInstalledFromStore(app)) // no installer recorded
        val pm = app.packageManager // shadowed: records the installer
        // A recorded installer still gives false when its name differs from the one that gives
        // true below.
        pm.setInstallerPackageName(app.packageName, "com.example.sideloader")
        assertFalse(DeviceInfo.isInstalledFromStore(app))
        pm.setInstallerPackageName(app.packageName, "com.android.vending")
        assertTrue(DeviceInfo.isInstalledFromStore(app))

        // Robolectric's default fingerprint must not count as an emulator, while one starting with
        // generic must.
        assertFalse(DeviceInfo.isEmulator())
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15/AP3A/1:user/release-keys")
        assertTrue(DeviceInfo.isEmulator())

        assertTrue(DeviceInfo.isAndroid12OrLater()) // sdk 35
        val sdk = Build.VERSION.SDK_INT
        // VERSION_CODES.R is API 30, below Android 12's 31, so the check must fail; the finally
        // block keeps a failed assertion from leaving later tests on API 30.
        try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
            assertFalse(DeviceInfo.isAndroid12OrLater())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun toArrayCopiesWhatTheIteratorGivesAndEmptyGivesTheSharedEmptyArray() {
        val source = listOf("a", "b", "c")
        val copy = source.copyToArray()
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), copy)
        copy[0] = "z"
        assertEquals("a", source[0])

        // Both empty collections must return the very same array object, so empty inputs share one
        // instance.
        assertSame(emptyList<Int>().copyToArray(), mutableSetOf<String>().copyToArray())

        // The iterator, not size, decides the length: a collection that reports too few or too
        // many elements still gives exactly the elements it iterates.
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4, 5), misreporting(reportedSize = 2, 1, 2, 3, 4, 5).copyToArray())
        // Reported size 5 with two elements still gives an array of length 2, with no trailing
        // nulls.
        assertArrayEquals(arrayOf<Any?>(1, 2), misreporting(reportedSize = 5, 1, 2).copyToArray())
    }

    @Test
    fun toArrayIntoReusesALargeEnoughArrayWithANullAfterTheLastElementOrMakesOneOfTheSameType() {
        // Four slots, two elements: a and b fill slots 0 and 1, slot 2 gets null to mark the end
        // and slot 3 keeps its x, the same contract as Collection.toArray(T[]).
        val roomy: Array<Any?> = arrayOf("x", "x", "x", "x")
        val result = listOf("a", "b").copyToArrayInto(roomy)
        assertSame(roomy, result)
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "x"), roomy)

        // An exact fit leaves no slot for the null marker, so none is written.
        val exact: Array<Any?> = arrayOfNulls(2)
        assertSame(exact, listOf("a", "b").copyToArrayInto(exact))
        assertArrayEquals(arrayOf<Any?>("a", "b"), exact)

        // The runtime type stays String[] despite the cast; the grown array takes that component
        // type, and small itself stays untouched.
        @Suppress("UNCHECKED_CAST")
        val small = arrayOf("only") as Array<Any?>
        val grown = listOf("a", "b", "c").copyToArrayInto(small)
        assertNotSame(small, grown)
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), grown)
        assertArrayEquals(arrayOf<Any?>("only"), small)

        // No elements: only slot 0 is overwritten with null.
        val marked: Array<Any?> = arrayOf("x", "y")
        assertSame(marked, emptyList<String>().copyToArrayInto(marked))
        assertArrayEquals(arrayOf<Any?>(null, "y"), marked)
    }

    /**
     * size is fixed to reportedSize while the iterator yields items, so the two can disagree on
     * purpose.
     */
    private fun misreporting(reportedSize: Int, vararg items: Int) = object : AbstractCollection<Int>() {
        override val size = reportedSize
        override fun iterator() = items.iterator()
    }

    @Test
    fun randomProviderIsAPerThreadRandomThatDefaultAndFileNamesDrawFrom() {
        // The cast fails the test if the shared provider is anything but a ThreadRandom; repeated
        // getInstance() calls must return that one object.
        val shared = RandomProvider.getInstance() as ThreadRandom
        assertSame(shared, RandomProvider.getInstance())
        assertNotSame(shared, RandomFactory.INSTANCE.createDefault())
        // Twenty draws with at least two distinct values; twenty equal values from a working
        // Random is practically impossible.
        assertTrue((1..20).map { shared.value }.toSet().size > 1)

        // random is the Kotlin form of getRandom(); the same thread must get the same Random each
        // time.
        val mine = shared.random
        assertSame(mine, shared.random)
        var other: Random? = null
        // join() waits for the thread, so other is set before the check, and that thread's Random
        // must be a different object.
        thread { other = shared.random }.join()
        assertNotSame(mine, other)

        // DEFAULT forwards to the shared instance: reseeding this thread's Random fixes its value.
        mine.setSeed(42)
        assertEquals(Random(42).nextInt(), RandomProvider.DEFAULT.value)

        // generateUniqueString draws each character from the shared provider, too.
        mine.setSeed(7)
        // Replays four draws of a fresh Random(7) through floorMod 36 over the same characters,
        // the way generateUniqueString picks each one.
        val expected = Random(7).let { r ->
            (1..4).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Math.floorMod(r.nextInt(), 36)] }.joinToString("")
        }
        assertEquals(expected, PdfGenerateImage.generateUniqueString(4))
    }

    @Test
    fun pdfFileNameHelpers() {
        repeat(50) { assertTrue(PdfGenerateImage.generateUniqueString(4).matches(Regex("[a-z0-9]{4}"))) }
        assertEquals("", PdfGenerateImage.generateUniqueString(0))
        assertEquals("Download/ab12.jpg", PdfGenerateImage.getReadablePath("/document/primary:Download/ab12.jpg"))
        assertEquals("b:c.pdf", PdfGenerateImage.getReadablePath("/document/a:b:c.pdf"))
        assertEquals("/storage/ab12.jpg", PdfGenerateImage.getReadablePath("/storage/ab12.jpg"))
    }

    @Test
    fun fragmentStateKeepsTheFirstNameUntilClearedAndAssignSetsBoth() {
        // Status -1 means no name and 0 a name set by setFragment; fragment reads "-" unless
        // status is 0.
        val state = FragmentState()
        assertEquals("-", state.fragment)
        state.clear() // nothing set: stays -1
        assertEquals(-1, state.status)

        state.setFragment("Settings")
        state.setFragment("About") // ignored while a name is set
        assertEquals(0, state.status)
        assertEquals("Settings", state.fragment)

        state.clear()
        assertEquals(-1, state.status)
        assertEquals("-", state.fragment)
        state.setFragment("About")
        assertEquals("About", state.fragment)

        // assign() sets status and the first entry of values directly, whatever the previous
        // state.
        state.assign(3, "Help")
        assertEquals(3, state.status)
        assertEquals("Help", state.values[0])
        assertEquals("-", state.fragment) // only status 0 shows the name
        state.clear() // only status 0 is cleared
        assertEquals(3, state.status)
        state.assign(0, "Saved")
        assertEquals("Saved", state.fragment)
    }

    /**
     * Signs the way verifyPurchase checks: SHA1withRSA over UTF-8 bytes, encoded in standard
     * Base64, which Android's decoder reads.
     */
    private fun sign(key: PrivateKey, data: String): String =
        Signature.getInstance("SHA1withRSA").run {
            initSign(key)
            update(data.toByteArray(Charsets.UTF_8))
            Base64.getEncoder().encodeToString(sign())
        }

    @Test
    fun purchaseVerifierAcceptsOnlyASignatureOfTheDataUnderTheGivenKey() {
        // A throwaway key pair made here; no key for the app's own public key is made or sought.
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        // 2048-bit pairs made fresh each run; stranger signs validly, but under a key
        // verifyPurchase is never given.
        val pair = generator.generateKeyPair()
        val stranger = generator.generateKeyPair()
        val publicKey = Base64.getEncoder().encodeToString(pair.public.encoded)
        val json = """{"orderId":"GPA.1","productId":"pro_version_quicksketchplus","purchaseState":0}"""
        val signature = sign(pair.private, json)

        // The one accepted case: data, signature and key all belong together.
        assertTrue(PurchaseVerifier.verifyPurchase(publicKey, json, signature))
        // Each following case breaks one link: other data, a signature of other data, a signature
        // by another key, Base64 that is no signature, and text that is not Base64, all giving
        // false.
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json.replace("GPA.1", "GPA.2"), signature))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json, sign(pair.private, "{}")))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json, sign(stranger.private, json)))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json, "bm90IGEgc2lnbmF0dXJl"))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json, "%%%"))
        // Empty or null input of any kind is refused before decoding, so no exception is thrown.
        assertFalse(PurchaseVerifier.verifyPurchase("", json, signature))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, "", signature))
        assertFalse(PurchaseVerifier.verifyPurchase(publicKey, json, ""))
        assertFalse(PurchaseVerifier.verifyPurchase(null, null, null))
        // A key that is Base64 but no X.509 key throws IOException, unlike the signature cases
        // above, which give false.
        assertThrows(IOException::class.java) { PurchaseVerifier.verifyPurchase("bm90IGEga2V5", json, signature) }

        // The app's embedded key (MainActivity.verifySignature) refuses what the test's key signed.
        assertFalse(PurchaseVerifier.verifyPurchase(APP_KEY, json, signature))
    }

    private companion object {
        /**
         * A const val must be a compile-time constant, and string literals joined with + still are
         * one.
         */
        const val APP_KEY = "MIIBLwVMHgtvzbrR4l1AKLVKXZSJLM3WATFDHlBBCWUOp6HSYt1TAQuvP90SJiYE5hmPPvJAdaAWzMvJ7l16VK2aAl" +
            "fUT721zZ63/590m3aGKrDvEdvdK/Vmcjjt71mzocqpyqpLzc3RWta6lmC336hoWImUxo4AhUiyd2f3y91SM21f1juTaz93T+T" +
            "HaZbZaJMkwNoQ4y3zk6xSBEuRApH2kGKEgD7V2nv5QFduyxwdEvMom/ljBpzgGWeYI0Mnqnw9qa5c3tbepiijdXf1+sPXXB4F" +
            "UyvMC+ea2mNRXeF5hPUOoiW6O6w9scuCM9bOajXnEdVNGBQRqIqlYfwvTQzh/VAsaeOYfxQXVkHIGyAJYuIc0hC5M2t3QHFVyUaxmQIDAQAB"
    }
}
