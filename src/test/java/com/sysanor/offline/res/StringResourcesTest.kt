/*
 * Checks string resources against the way the app's code uses them, from two sides. The first test
 * scans the Kotlin sources under src/main/java for R.string references. It requires each name to
 * exist as a field of R.string and to resolve to text that is not blank. The second test reads
 * class files under target/classes with ASM and finds each call that passes an Object array of
 * format arguments for an R.string id. It then formats that text with sample values of the
 * argument types, so a missing or mistyped argument fails. Both tests use relative paths and so
 * depend on the module root being the working directory.
 */
package com.sysanor.offline.res

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StringResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Matches one Formatter specifier: an optional position such as 1$, then flags, width,
     * precision and a conversion letter. For example, %1$s, %d and %.2f all match.
     */
    private val placeholder = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[a-zA-Z]""")

    @Test
    fun everyStringIdInTheSourcesResolvesUnderItsRJavaNumber() {
        val names = File("src/main/java").walk().filter { it.extension == "kt" }
            .flatMap { Regex("""R\.string\.(\w+)""").findAll(it.readText()).map { m -> m.groupValues[1] } }
            .toSortedSet()
        // A floor on the count, so a wrong working directory that finds few files or none fails
        // instead of passing with nothing to check.
        assertTrue(names.size > 300)
        val unresolved = names.filterNot { name ->
            runCatching { context.getString(R.string::class.java.getField(name).getInt(null)).isNotBlank() }.getOrDefault(false)
        }
        assertEquals(emptyList<String>(), unresolved)
        // A string from the Nearby library's R class must resolve here too.
        assertEquals("Tablet", context.getString(com.google.android.gms.nearby.R.string.nearby_device_type_tablet))
    }

    // Reads the compiled calls getString/stringResource/strings.get(R.string.x, args...) and formats each text
    // with values of the argument types the call passes: too few arguments or a %d given a String fail.
    @Test
    fun everyFormattedCallGivesItsTextTheArgumentsItTakes() {
        val calls = File("target/classes/com/sysanor/offline").walk().filter { it.extension == "class" }
            .flatMap { file ->
                val node = ClassNode().also { ClassReader(file.readBytes()).accept(it, 0) }
                node.methods.asSequence().flatMap { formattedCalls(it) }
            }.toList()
        // The same kind of floor: an empty or missing class directory must fail the test.
        assertTrue(calls.size > 100)
        for ((name, args) in calls) {
            val id = R.string::class.java.getField(name).getInt(null)
            val text = context.resources.getString(id)
            // Counts distinct argument slots. %% escapes are removed, %n takes no argument, and
            // the text after $ is cut off. For example, "%1$s has %2$d" gives {%1, %2}, which is
            // two arguments.
            val taken = placeholder.findAll(text.replace("%%", "")).map { it.value }.filter { it != "%n" }.map { it.substringBefore('$') }.toSet()
            // The call must pass exactly as many arguments as the text has slots.
            assertEquals("$name: \"$text\"", args.size, taken.size)
            val formatted = runCatching { context.getString(id, *args.toTypedArray()) }
            assertTrue("$name with $args: ${formatted.exceptionOrNull()}", formatted.isSuccess)
        }
    }

    /**
     * Follows Object arrays as they are built. ANEWARRAY opens an entry, tagged with the R$string
     * field read two instructions earlier, just before the array size. Each AASTORE adds a sample
     * for the value being stored. The next call whose parameters include an Object array closes
     * the entry.
     */
    private fun formattedCalls(method: MethodNode): List<Pair<String, List<Any>>> {
        val found = mutableListOf<Pair<String, List<Any>>>()
        // Used as a stack, so an argument that builds its own Object array for an inner call is
        // paired with that inner call first.
        val arrays = ArrayDeque<Pair<String?, MutableList<Any>>>()
        for (insn in method.instructions) {
            when {
                insn.opcode == Opcodes.ANEWARRAY && (insn as TypeInsnNode).desc == "java/lang/Object" -> {
                    val id = (previous(insn)?.let { previous(it) } as? FieldInsnNode)
                        ?.takeIf { it.owner == "com/sysanor/offline/R\$string" }?.name
                    arrays.addLast(id to mutableListOf())
                }
                // A store made when no array is open is ignored through lastOrNull.
                insn.opcode == Opcodes.AASTORE -> arrays.lastOrNull()?.second?.add(sample(method, previous(insn)))
                // Any call taking an Object array closes the innermost open array, even when its
                // name is not one of the three, so the stack stays balanced.
                insn is MethodInsnNode && "[Ljava/lang/Object;" in insn.desc.substringBefore(')') -> {
                    val (id, args) = arrays.removeLastOrNull() ?: continue
                    // Only calls named get, getString or stringResource that have an id and at
                    // least one argument are kept.
                    if (id != null && args.isNotEmpty() && insn.name in setOf("get", "getString", "stringResource")) found += id to args
                }
            }
        }
        return found
    }

    /**
     * Skips labels, line numbers and frames, which ASM gives an opcode of -1, to reach the real
     * instruction before.
     */
    private fun previous(insn: AbstractInsnNode): AbstractInsnNode? {
        var p = insn.previous
        while (p != null && p.opcode < 0) p = p.previous
        return p
    }

    // A value of the static type the stored expression has: a number for Int/Long, else a String.
    private fun sample(method: MethodNode, insn: AbstractInsnNode?): Any {
        // The type comes from the instruction that produced the stored value: a call's return
        // type, a field's type, a checked or new type, a constant's class, or a local variable
        // whose live range covers the load.
        val desc = when (insn) {
            is MethodInsnNode -> Type.getReturnType(insn.desc).descriptor
            is FieldInsnNode -> insn.desc
            is TypeInsnNode -> Type.getObjectType(insn.desc).descriptor
            is LdcInsnNode -> Type.getType(insn.cst.javaClass).descriptor
            is VarInsnNode -> method.localVariables.orEmpty().firstOrNull {
                it.index == insn.`var` && method.instructions.indexOf(it.start) <= method.instructions.indexOf(insn) &&
                    method.instructions.indexOf(insn) <= method.instructions.indexOf(it.end)
            }?.desc
            else -> null
        }
        // Only boxed Integer, Short, Byte and Long become numbers. Everything else, including an
        // unknown type, becomes "x", which %s accepts and %d rejects.
        return when (desc) {
            "Ljava/lang/Integer;", "Ljava/lang/Short;", "Ljava/lang/Byte;" -> 7
            "Ljava/lang/Long;" -> 7L
            else -> "x"
        }
    }
}
