/*
 * Patches one method through two passes of ASM visitors that share static fields. With no next
 * visitor it reads a version class and keeps its name and its TARGET_ constants. With a
 * ClassWriter behind it, it copies a class and gives the method matching all three targets a body
 * that calls the version class's shouldRenderFace. Until the reading pass runs, the targets are
 * null and nothing matches.
 */
package net.belrivex.loader;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Without a next visitor it reads a version class and records its name and target; with one it
 * copies a class and replaces the recorded target method's body by a call to the version class.
 */
public class XRayClassTransformer extends ClassVisitor {
	private static String versionClass;
	/**
	 * Package-private so that XRayTweaker.transform can test class names against it before
	 * building a reader.
	 */
	static String targetClass;
	private static String targetMethod;
	private static String targetDesc;
	
	private String className;
	
	public XRayClassTransformer(ClassVisitor next) {
		super(Opcodes.ASM9, next);
	}
	
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.className = name;
		
		if (this.cv == null) {
			versionClass = name;
		}
		
		super.visit(version, access, name, signature, superName, interfaces);
	}
	
	@Override
	public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
		if (this.cv == null) {
			if (name.equals("TARGET_CLASS")) {
				targetClass = (String) value;
			} else if (name.equals("TARGET_METHOD")) {
				targetMethod = (String) value;
			} else if (name.equals("TARGET_DESC")) {
				targetDesc = (String) value;
			}
		}
		
		return super.visitField(access, name, descriptor, signature, value);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
		if (this.cv == null || !this.className.equals(targetClass) || !name.equals(targetMethod) || !descriptor.equals(targetDesc)) {
			return super.visitMethod(access, name, descriptor, signature, exceptions);
		}
		
		// The writer computes neither frames nor maxima, so the new body is straight-line code
		// that states its own maxima; returning null drops the old body.
		MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
		method.visitCode();
		// A static method holds its first argument, the BlockState, in slot 0; an instance method
		// holds this there and the state in 1.
		method.visitVarInsn(Opcodes.ALOAD, (access & Opcodes.ACC_STATIC) != 0 ? 0 : 1);
		method.visitMethodInsn(Opcodes.INVOKESTATIC, versionClass, "shouldRenderFace", "(Ljava/lang/Object;)Z", false);
		method.visitInsn(Opcodes.IRETURN);
		// ASM counts an implicit this even for static methods and keeps the return size in the low
		// two bits: five references give (6 << 2) | 1 = 25, so 25 >> 2 = 6 locals. One stack slot
		// holds the state and then the boolean.
		method.visitMaxs(1, Type.getArgumentsAndReturnSizes(descriptor) >> 2);
		method.visitEnd();
		
		return null;
	}
}
