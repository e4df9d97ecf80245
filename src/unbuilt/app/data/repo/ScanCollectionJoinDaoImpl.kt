// LIB parts of ScanCollectionJoinDaoImpl (bundled library code merged by R8), moved out of the build unchanged; not compiled.
// Kind 2 (app code, see its own comment below) is kept here too.
package app.data.repo

import androidx.constraintlayout.core.state.ThrowingFactory
import asn.AsnReader
import codec.TypeCodec
import core.ObjectFactory
import detection.CollectionConstructor
import encoding.ByteEncodable
import envelope.EnvelopeException
import envelope.EnvelopeSetup
import holder.ContentHolder
import message.ContentTypes
import message.EnvelopeData
import message.MessageInfo
import reflection.ReflectionSupport
import serial.CacheEntry
import serial.ClassValueMap
import serial.ParametrizedEntry
import serial.SoftRef
import serial.TypeKey
import store.RecipientStores
import token.TypeRef
import typeinfo.EnumCollectionFactory
import typeinfo.InstanceFactory
import typeinfo.StringKeyedMap
import typeinfo.TypeUtils
import java.io.IOException
import java.lang.ref.SoftReference
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.EnumSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import kotlin.reflect.KClass
import kotlin.reflect.KType

// used by kind 2 (below)
import android.content.Context
import android.graphics.Bitmap
import core.BitmapDetector
import detection.Detection
import detection.Detector
import detection.FallbackDetector
import primary.PrimaryDetector

/**
 * kind decides what source and cache hold: for 3 and 5 a per-class factory and its cache, read by
 * getOrCreateValue; for 4 and 6 a factory taking argument types and its cache, read by
 * getOrInvoke; for 8 the result of RecipientStores.build and the parsed message info; for 7 a map
 * printed by toString. createConstructor reads source as a map of registered creators and cache as
 * a filter list.
 */
class ScanCollectionJoinDaoImpl : ByteEncodable {
    constructor(
        kind: Int,
        source: Any?,
        cache: Any?,
    ) {
        this.kind = kind
        this.source = source
        this.cache = cache
    }

    /**
     * Two-level cache: one entry per class, and inside it one Result per list of argument types.
     * Kind 4 keeps entries behind soft references and may lose them to the garbage collector;
     * other kinds keep them in a ConcurrentHashMap until this object is dropped.
     */
    @Suppress("UNCHECKED_CAST")
    fun getOrInvoke(clazz: KClass<*>, types: ArrayList<KType>): Result<TypeCodec?> {
        return when (kind) {
            4 -> {
                // The soft reference may have been cleared by GC. It is checked again under the
                // ref's lock, so only one ParametrizedEntry replaces it.
                val ref = (cache as ClassValueMap).get(clazz.java) as SoftRef
                // Read without the lock first, so the usual path after the first call takes no
                // lock.
                var entry: Any? = ref.reference.get()
                if (entry == null) {
                    synchronized(ref) {
                        entry = ref.reference.get()
                        if (entry == null) {
                            entry = ParametrizedEntry()
                            ref.reference = SoftReference(entry)
                        }
                    }
                }
                val perType = entry as ParametrizedEntry
                // One cached result per class and argument-type list.
                val key = types.map { TypeKey(it) }
                val map = perType.serializers
                // The list of TypeKey wrappers is the map key, so two calls share a Result only
                // when TypeKey's equals treats their types as equal, element by element.
                var result = map.get(key)
                if (result == null) {
                    // Failures are kept as a Result and cached like successes, so a throwing
                    // factory is not called again for the same key.
                    val created = runCatching { (source as (KClass<*>, List<KType>) -> TypeCodec?).invoke(clazz, types) }
                    // Racing threads may both call the factory, but all of them get whichever
                    // Result was stored first.
                    result = map.putIfAbsent(key, created) ?: created
                }
                // A cached failure is returned as the same Result on every later call; the caller
                // decides whether to throw it.
                result
            }
            else -> {
                // Reached for kind 6 and any kind other than 4; cache must then be a
                // ConcurrentHashMap.
                val perClass = cache as ConcurrentHashMap<Class<*>, Any>
                val classKey = clazz.java
                // No lock on this path. If two threads each build an entry, putIfAbsent keeps the
                // first and the other adopts it.
                var entry = perClass.get(classKey)
                if (entry == null) {
                    entry = ParametrizedEntry()
                    val previous = perClass.putIfAbsent(classKey, entry)
                    if (previous != null) {
                        entry = previous
                    }
                }
                val perType = entry as ParametrizedEntry
                val key = types.map { TypeKey(it) }
                val map = perType.serializers
                var result = map.get(key)
                if (result == null) {
                    // Same factory call and first-stored-wins rule as the soft-reference branch.
                    val created = runCatching { (source as (KClass<*>, List<KType>) -> TypeCodec?).invoke(clazz, types) }
                    result = map.putIfAbsent(key, created) ?: created
                }
                result
            }
        }
    }

    /**
     * Single-level variant keyed by class only: kind 3 uses soft references, any other kind the
     * ConcurrentHashMap from its constructor.
     */
    @Suppress("UNCHECKED_CAST")
    fun getOrCreateValue(clazz: KClass<*>): TypeCodec? {
        return when (kind) {
            3 -> {
                val ref = (cache as ClassValueMap).get(clazz.java) as SoftRef
                var entry: Any? = ref.reference.get()
                if (entry == null) {
                    synchronized(ref) {
                        entry = ref.reference.get()
                        if (entry == null) {
                            // The factory runs under the lock, so it is called at most once per
                            // class while the soft reference lives. A null serializer is cached
                            // too.
                            entry = CacheEntry((source as (KClass<*>) -> TypeCodec?).invoke(clazz))
                            ref.reference = SoftReference(entry)
                        }
                    }
                }
                (entry as CacheEntry).serializer
            }
            else -> {
                val perClass = cache as ConcurrentHashMap<Class<*>, Any>
                val key = clazz.java
                var existing = perClass.get(key)
                if (existing == null) {
                    // Concurrent callers may each run the factory. Only the first stored
                    // CacheEntry is returned.
                    existing = CacheEntry((source as (KClass<*>) -> TypeCodec?).invoke(clazz))
                    // Wrapping in CacheEntry lets a null serializer be stored and cached, which a
                    // ConcurrentHashMap value cannot be.
                    val previous = perClass.putIfAbsent(key, existing)
                    if (previous != null) {
                        existing = previous
                    }
                }
                (existing as CacheEntry).serializer
            }
        }
    }

    /**
     * Tries, in order: enum collections, the type's own no-arg constructor, a known collection or
     * map implementation, then either a factory given the raw class or a factory that throws. It
     * never returns null; most problems found now come back as factories that throw when used.
     */
    @Suppress("UNCHECKED_CAST")
    fun createConstructor(token: TypeRef, hasNested: Boolean): InstanceFactory {
        val type = token.type
        val rawType = token.rawType
        val instanceCreators = source as HashMap<Any?, Any?>
        // A registered creator for the type or its raw type is rejected.
        if (instanceCreators.get(type) != null) throw ClassCastException()
        if (instanceCreators.get(rawType) != null) throw ClassCastException()
        // Checked before the no-arg constructor lookup. EnumSet is abstract and EnumMap has no
        // no-arg constructor.
        when {
            EnumSet::class.java.isAssignableFrom(rawType) -> EnumCollectionFactory(type, 0)
            // EnumSet matches any subtype, but only EnumMap itself matches here; a subclass of
            // EnumMap goes on to its own constructor.
            rawType == EnumMap::class.java -> EnumCollectionFactory(type, 1)
            else -> null
        }?.let { return it }
        // Filters are checked before any reflective access to rawType's constructor.
        TypeUtils.checkFilters(cache as ArrayList<*>)
        // getDeclaredConstructor() with no arguments finds only a no-arg constructor, of any
        // visibility; abstract types skip the lookup.
        val creator: InstanceFactory? = if (!Modifier.isAbstract(rawType.modifiers)) {
            val declaredConstructor = try {
                rawType.getDeclaredConstructor()
            } catch (_: NoSuchMethodException) {
                null
            }
            if (declaredConstructor != null) {
                val recordHelper = ReflectionSupport.helper
                val message = try {
                    // Making the constructor accessible can throw. The failure becomes a factory
                    // that throws the message when used, not now.
                    declaredConstructor.isAccessible = true
                    null
                } catch (e: Exception) {
                    "Failed making constructor '" + ReflectionSupport.describe(declaredConstructor) +
                        "' accessible; either increase its visibility or write a custom InstanceCreator or TypeAdapter for its declaring type: " +
                        e.message + ReflectionSupport.troubleshootingSuffix(e)
                }
                // On success the constructor, now made accessible, is handed to the factory with
                // kind 14.
                if (message != null) ThrowingFactory(message, 2) else ObjectFactory(14, declaredConstructor)
            } else {
                null
            }
        } else {
            null
        }
        creator?.let { return it }
        // The first listed implementation assignable to rawType wins, so order matters. List or
        // Collection gives ArrayList, Set gives LinkedHashSet, SortedSet gives TreeSet.
        val derived: InstanceFactory? = when {
            // For example, Queue is assignable from none of ArrayList, LinkedHashSet and TreeSet
            // but is from ArrayDeque, giving kind 21; a collection type none of the four fit gives
            // null.
            Collection::class.java.isAssignableFrom(rawType) -> when {
                rawType.isAssignableFrom(ArrayList::class.java) -> CollectionConstructor(18)
                rawType.isAssignableFrom(LinkedHashSet::class.java) -> CollectionConstructor(19)
                rawType.isAssignableFrom(TreeSet::class.java) -> CollectionConstructor(20)
                rawType.isAssignableFrom(ArrayDeque::class.java) -> CollectionConstructor(21)
                else -> null
            }
            // For Map<String, V> or a raw Map, StringKeyedMap is taken first. Map<Integer, V>
            // gives LinkedHashMap and SortedMap gives TreeMap.
            Map::class.java.isAssignableFrom(rawType) -> when {
                // Only usable when the key type is unknown or String.
                rawType.isAssignableFrom(StringKeyedMap::class.java) &&
                    (type !is ParameterizedType ||
                        type.actualTypeArguments.let { it.isNotEmpty() && TypeUtils.rawTypeOf(it[0]) == String::class.java }) ->
                    CollectionConstructor(22)
                rawType.isAssignableFrom(LinkedHashMap::class.java) -> CollectionConstructor(14)
                rawType.isAssignableFrom(TreeMap::class.java) -> CollectionConstructor(15)
                // A ConcurrentMap is not assignable from LinkedHashMap or TreeMap, so it reaches
                // ConcurrentHashMap and kind 16; ConcurrentNavigableMap goes one further to kind
                // 17.
                rawType.isAssignableFrom(ConcurrentHashMap::class.java) -> CollectionConstructor(16)
                rawType.isAssignableFrom(ConcurrentSkipListMap::class.java) -> CollectionConstructor(17)
                else -> null
            }
            else -> null
        }
        if (derived != null) return derived
        // Runs before the generic failure, so interfaces and abstract classes get a specific
        // message.
        val error = checkInstantiable(rawType)
        // The message is raised when the factory is used, not here.
        if (error != null) return ThrowingFactory(error, 1)
        // The fallback of line 276 is used only when hasNested is true. Otherwise the caller gets
        // a factory that throws.
        if (!hasNested) {
            // A concrete class with no no-arg constructor and no known implementation ends either
            // here or on the kind 15 factory below, depending on hasNested.
            return ThrowingFactory("Unable to create instance of $rawType; Register an InstanceCreator or a TypeAdapter for this type.", 3)
        }
        // Kind 15 is given the raw class instead of a constructor.
        return ObjectFactory(15, rawType)
    }

    @Throws(IOException::class)
    override fun getEncoded(): ByteArray {
        return (cache as MessageInfo).encoded
    }

    companion object {
        /**
         * Interfaces are checked first because an interface's modifiers also carry the abstract
         * flag, so the abstract check alone would give them the class message.
         */
        @JvmStatic
        fun checkInstantiable(rawType: Class<*>): String? {
            // Returns null when rawType is neither an interface nor abstract.
            val modifiers = rawType.modifiers
            if (Modifier.isInterface(modifiers)) {
                return "Interfaces can't be instantiated! Register an InstanceCreator " + "or a TypeAdapter for this type. Interface " + "name: " + rawType.getName() + ""
            }
            return if (Modifier.isAbstract(modifiers)) {
                ("Abstract classes can't be instantiated! Adjust the R8 configuration or register an " + "InstanceCreator or a TypeAdapter for this type. Class name: " + rawType.getName() + "" + "\nSee " + "https://github.com/google/gson/blob/main/Troubleshooting.md#" + "r8-abstract-class")
            } else null
        }
    }

    /**
     * Kind 8 parses bytes into message info kept in cache, then the enveloped content into
     * recipient stores kept in source.
     */
    @Throws(EnvelopeException::class)
    constructor(
        bytes: ByteArray,
    ) {
        this.kind = 8
        val setupValue = EnvelopeSetup.value
        val reader = AsnReader(bytes)
        val info = try {
            // A null parse result and any IO, cast or argument error become EnvelopeException, the
            // only checked exception callers see.
            MessageInfo.parse(reader.readObject()) ?: throw EnvelopeException("No content found.")
        } catch (e: IOException) {
            throw EnvelopeException("IOException reading content.", e)
        } catch (e: ClassCastException) {
            throw EnvelopeException("Malformed content.", e)
        } catch (e: IllegalArgumentException) {
            throw EnvelopeException("Malformed content.", e)
        }
        // Assigned before source because the parse below reads it. getEncoded later returns the
        // encoding of this parsed info.
        this.cache = info
        this.source = try {
            // The content is read from the info stored in cache just above.
            val envelopeData = EnvelopeData.parse((this.cache as MessageInfo).content)
            val originator = envelopeData.originator
            val recipients = envelopeData.recipients
            val encryptedContent = envelopeData.encryptedContent
            val algorithm = encryptedContent.algorithm
            val encryptedBytes = encryptedContent.encrypted.bytes
            val dataType = ContentTypes.data
            // The encrypted bytes go into one ContentHolder, which is itself wrapped in a second
            // that goes to RecipientStores.build.
            val readable = ContentHolder()
            readable.content = encryptedBytes
            val contentType = encryptedContent.contentType
            val secureReadable = ContentHolder()
            secureReadable.content = readable
            // Malformed recipient or content data is reported as EnvelopeException, like errors in
            // the outer parse.
            RecipientStores.build(recipients, algorithm, secureReadable)
        } catch (e: ClassCastException) {
            throw EnvelopeException("Malformed content.", e)
        } catch (e: IllegalArgumentException) {
            throw EnvelopeException("Malformed content.", e)
        }
    }

    /**
     * Only kind 7 prints its map; every other kind uses the default class-and-hash form.
     */
    override fun toString(): String {
        return when (kind) {
            7 -> (source as HashMap<*, *>).toString()
            else -> super.toString()
        }
    }

    /**
     * Stores the argument-type factory that getOrInvoke calls on a cache miss.
     */
    constructor(
        factory: (KClass<*>, List<KType>) -> TypeCodec?,
        kind: Int,
    ) {
        this.kind = kind
        this.source = factory
        // Pass 4 or 6. Kind 6 gets a ConcurrentHashMap and any other kind a ClassValueMap, while
        // getOrInvoke takes the ClassValueMap branch only for kind 4.
        this.cache = when (kind) {
            6 -> ConcurrentHashMap<Class<*>, Any>()
            else -> ClassValueMap()
        }
    }

    /**
     * Stores the per-class factory that getOrCreateValue calls on a cache miss.
     */
    constructor(
        kind: Int,
        factory: (KClass<*>) -> TypeCodec?,
    ) {
        this.kind = kind
        this.source = factory
        // Pass 3 or 5. Kind 5 gets a ConcurrentHashMap and any other kind a ClassValueMap, while
        // getOrCreateValue takes the ClassValueMap branch only for kind 3.
        this.cache = when (kind) {
            5 -> ConcurrentHashMap<Class<*>, Any>()
            else -> ClassValueMap()
        }
    }
}

// Kind 2, the composite detector (findBest with its constructor): app code that nothing calls and whose
// detector classes (Detector, BitmapDetector, FallbackDetector, PrimaryDetector, Detection) are missing;
// kept out of the build, unchanged.
class ScanCollectionJoinDaoImpl : Detector {
    /**
     * Primary first, fallback second, each taken only if its result reports found; a found result
     * from the primary means the fallback never runs.
     */
    override fun findBest(
        context: Context,
        bitmap: Bitmap,
    ): Detection {
        var fallbackResult: Detection? = null
        var primaryResult: Detection? = null
        try {
            // Any Throwable from the primary detector is swallowed so the fallback still runs. A
            // result counts only when found is true.
            primaryResult = (source as Detector).findBest(context, bitmap)
        } catch (_: Throwable) {}
        if (primaryResult != null && primaryResult.found) return primaryResult
        try {
            // Reached only when the primary threw, returned null or found nothing.
            fallbackResult = (cache as BitmapDetector).detect(context, bitmap)
        } catch (_: Throwable) {}
        if (fallbackResult != null && fallbackResult.found) return fallbackResult
        // Returned when neither detector found anything or both threw. This method never returns
        // null.
        return Detection.none()
    }

    constructor(
        fallback: FallbackDetector,
        primary: PrimaryDetector,
    ) {
        // Parameters come fallback first, but primary goes into source and is the one findBest
        // tries first.
        this.kind = 2
        this.source = primary
        this.cache = fallback
    }
}
