package serializers;

import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

/** A list of elements, handed on to kotlinx.serialization's builtin list serializer. */
public final class ListSerializer<T> implements KSerializer<List<T>> {
    private final KSerializer<List<T>> delegate;

    public ListSerializer(KSerializer<T> elementSerializer) {
        this.delegate = BuiltinSerializersKt.ListSerializer(elementSerializer);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return delegate.getDescriptor();
    }

    @Override
    public void serialize(Encoder encoder, List<T> value) {
        delegate.serialize(encoder, value);
    }

    @Override
    public List<T> deserialize(Decoder decoder) {
        return delegate.deserialize(decoder);
    }
}
