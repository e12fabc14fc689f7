/*
 * Declares the questions a type checker asks about types, constructors, parameters and arguments
 * without depending on how they are built. Callers hand in markers such as TypeMarker,
 * TypeConstructor or TypeElement and get back facts or converted values. The as-functions return
 * nullable results, so callers must check for null before using the narrowed type.
 */
package types

import typesystem.TypeCheckerState

/**
 * Extends TypeEqualityChecker, so every implementation must also provide areEqualTypes.
 */
interface TypeSystemContext: TypeEqualityChecker {
    fun typeParameterOf(constructor: TypeConstructor): TypeParameter?
    fun projection(constructor: CapturedTypeConstructor): TypeElement
    /**
     * Returns a List rather than a single type, so callers must handle an empty list or several
     * entries for the one constructor.
     */
    fun correspondingSupertypes(type: KotlinType, constructor: TypeConstructor): List<KotlinType>
    fun isIntersection(constructor: TypeConstructor): Boolean
    fun asDynamicType(type: FlexibleType): DynamicType?
    fun upperBoundIfFlexible(type: TypeMarker): KotlinType
    fun getParameterAt(constructor: TypeConstructor, index: Int): TypeParameter
    fun isClassConstructor(constructor: TypeConstructor): Boolean
    fun getCapturedConstructor(type: CapturedType): CapturedTypeConstructor
    fun isDenotable(constructor: TypeConstructor): Boolean
    fun getParameterCount(constructor: TypeConstructor): Int
    fun isMarkedNullable(type: TypeMarker): Boolean
    fun getVariance(element: TypeElement): TypeVariance
    fun asDefinitelyNotNullType(type: KotlinType): DefinitelyNotNullType?
    fun getElement(list: TypeElementList, index: Int): TypeElement
    /**
     * Works at the TypeMarker level, while withMarkedNullability takes and returns KotlinType.
     */
    fun withNullability(type: TypeMarker, nullable: Boolean): TypeMarker
    fun isError(type: TypeMarker): Boolean
    fun asKotlinType(type: TypeMarker): KotlinType?
    fun asTypeArgument(type: TypeMarker): TypeElement
    fun getOriginalType(type: DefinitelyNotNullType): KotlinType
    fun isSameConstructor(first: TypeConstructor, second: TypeConstructor): Boolean
    fun isMarkedNullableType(type: KotlinType): Boolean
    fun sizeOf(list: TypeElementList): Int
    /**
     * The return type is not nullable, unlike getArgumentOrNull, so this call has no null
     * fallback.
     */
    fun getArgument(type: TypeMarker, index: Int): TypeElement
    fun getCaptureStatus(type: CapturedType): CaptureStatus
    fun getArguments(type: TypeMarker): List<TypeElement>
    fun asCapturedType(type: KotlinType): CapturedType?
    fun isDynamic(type: TypeMarker): Boolean
    fun getTypeConstructor(type: KotlinType): TypeConstructor
    fun getTypeParameter(constructor: TypeVariableConstructor): TypeParameter
    fun lowerBoundIfFlexible(type: TypeMarker): KotlinType
    fun getLowerType(type: CapturedType): TypeMarker?
    fun isStub(type: KotlinType): Boolean
    /**
     * Nullable result, so callers need a path for when no captured type is produced.
     */
    fun captureFromArguments(type: KotlinType, status: CaptureStatus): KotlinType?
    fun getLowerBound(type: FlexibleType): KotlinType
    /**
     * Folds several markers into one TypeMarker result.
     */
    fun intersectTypes(types: List<TypeMarker>): TypeMarker
    fun getUpperBound(type: FlexibleType): KotlinType
    fun getConstructorOf(type: TypeMarker): TypeConstructor
    fun withMarkedNullability(type: KotlinType, nullable: Boolean): KotlinType
    fun isNullableType(type: TypeMarker): Boolean
    fun getArgumentOrNull(type: KotlinType, index: Int): TypeElement?
    fun isOldCapturedType(type: CapturedType): Boolean
    fun isFlexible(type: TypeMarker): Boolean
    fun isTypeParameter(constructor: TypeConstructor): Boolean
    fun possibleIntegerTypes(type: KotlinType): Collection<TypeMarker>
    fun isPrimitiveType(type: KotlinType): Boolean
    fun hasRecursiveBounds(parameter: TypeParameter, constructor: TypeConstructor): Boolean
    fun isNothingType(constructor: TypeConstructor): Boolean
    fun asRawType(type: FlexibleType): RawType?
    fun isProjectionNotNull(type: CapturedType): Boolean
    fun makeDefinitelyNotNull(type: TypeMarker): TypeMarker
    fun getSupertypes(constructor: TypeConstructor): Collection<TypeMarker>
    fun isIntegerType(type: KotlinType): Boolean
    fun getTypeArgumentList(type: KotlinType): TypeElementList
    fun getUpperBounds(parameter: TypeParameter): List<TypeMarker>
    fun getVarianceOf(parameter: TypeParameter): TypeVariance
    fun originalIfDefinitelyNotNull(type: KotlinType): KotlinType
    fun isCaptured(type: TypeMarker): Boolean
    fun getArgumentsCount(type: TypeMarker): Int
    fun isDefinitelyNotNull(type: TypeMarker): Boolean
    fun hasFlexibleNullability(type: TypeMarker): Boolean
    fun isAnyConstructor(constructor: TypeConstructor): Boolean
    /**
     * Ties the context to TypeCheckerState by giving the supertype policy that the checker uses
     * for this type.
     */
    fun substitutionSupertypePolicy(type: KotlinType): TypeCheckerState.SupertypesPolicy
    fun isNothing(type: TypeMarker): Boolean
    fun isClassType(type: KotlinType): Boolean
    fun isIntegerLiteralConstructor(constructor: TypeConstructor): Boolean
    fun getParameters(constructor: TypeConstructor): List<TypeParameter>
    fun asFlexibleType(type: TypeMarker): FlexibleType?
    fun isUninferredParameter(type: TypeMarker): Boolean
    fun getType(element: TypeElement): TypeMarker
    fun isSingleClassifierType(type: KotlinType): Boolean
    fun isStarProjection(element: TypeElement): Boolean
    fun isStubForBuilderInference(type: KotlinType): Boolean
}
