/* Renderers for the configuration fields of the notification templates (field types of NotificationConfigProperty). */
var notificationConfig = ( function()
{
    var DAYS = [ 'MONDAY', 'TUESDAY', 'WEDNESDAY', 'THURSDAY', 'FRIDAY', 'SATURDAY', 'SUNDAY' ];
    var LANGUAGES = [ 'default', 'de', 'en', 'es', 'fr', 'it', 'nl', 'pl' ];
    var previewValues = { title: {}, message: {} }, previews = [];

    function t( key )
    {
        return ( window.i18n && window.i18n[key] ) || key;
    }

    function parse( value, fallback )
    {
        try { return ( value && JSON.parse( value ) ) || fallback; } catch( e ) { return fallback; }
    }

    function el( tag, parent, cls, text )
    {
        var e = parent.appendChild( document.createElement( tag ) );
        e.className = cls || '';
        if( text != null )
        {
            e.textContent = text;
        }
        return e;
    }

    // title / message: a JSON map language -> text, with "default"; one language is edited at a time
    function multiLingual( property, box, onChange, multiLine )
    {
        var map = parse( property.value, {} );
        var select = el( 'select', box, 'notification-language' );
        var input = el( multiLine ? 'textarea' : 'input', box, 'notification-text' );
        input.placeholder = property.placeholder || '';
        LANGUAGES.concat( Object.keys( map ).filter( function( l ) { return LANGUAGES.indexOf( l ) < 0; } ) ).forEach( function( lang )
        {
            el( 'option', select, '', lang === 'default' ? t( 'notification.language.default' ) : lang ).value = lang;
        } );
        select.onchange = function() { input.value = map[select.value] || ''; };
        input.oninput = function()
        {
            if( input.value )
            {
                map[select.value] = input.value;
            }
            else
            {
                delete map[select.value];
            }
            setPreview( property.key, map );
            onChange( JSON.stringify( map ) );
        };
        select.onchange();
        setPreview( property.key, map );
    }

    // a JSON array of DayOfWeek names
    function weekDays( property, box, onChange )
    {
        var days = parse( property.value, [] );
        var checks = DAYS.map( function( day, i )
        {
            var label = el( 'label', box, 'notification-weekday' );
            var check = el( 'input', label );
            check.type = 'checkbox';
            check.checked = days.indexOf( day ) >= 0;
            check.onchange = function()
            {
                onChange( JSON.stringify( DAYS.filter( function( d, j ) { return checks[j].checked; } ) ) );
            };
            el( 'span', label, '', new Date( 2024, 0, 1 + i ).toLocaleDateString( undefined, { weekday: 'short' } ) ); // 2024-01-01 is a Monday
            return check;
        } );
    }

    // date range {"startDate","endDate"} as yyyy-MM-dd, time range {"startTime","endTime"} as HH:mm
    function range( property, box, onChange, type, fields )
    {
        var value = parse( property.value, {} );
        fields.forEach( function( field, i )
        {
            el( 'span', box, 'notification-range-label', t( 'notification.' + type + ( i ? '.to' : '.from' ) ) );
            var input = el( 'input', box, 'notification-range' );
            input.type = type;
            input.title = property.placeholder || '';
            input.value = value[field] || '';
            input.onchange = function()
            {
                value[field] = input.value || undefined;
                onChange( JSON.stringify( value ) );
            };
        } );
    }

    // a JSON TargetValue; entries can be removed
    function targets( property, box, onChange )
    {
        var value = parse( property.value, { targets: [] } );
        ( function show()
        {
            targetRenderer.render( value, box, function( index )
            {
                value.targets.splice( index, 1 );
                onChange( JSON.stringify( value ) );
                show();
            } );
        } )();
    }

    // The preview shows title and message as the receiver sees them; the title and message renderers feed it.
    function setPreview( key, value )
    {
        previewValues[key] = value;
        previews.forEach( function( render ) { render( previewValues ); } );
    }

    function preview( property, box )
    {
        var item = el( 'div', box, 'notification-item notification-preview' );
        var lang = ( navigator.language || '' ).split( '-' )[0];
        previews.push( function( v )
        {
            item.innerHTML = '';
            el( 'span', item, 'notification-title', v.title[lang] || v.title['default'] || t( 'notification.preview.notitle' ) );
            el( 'div', item, 'notification-message', v.message[lang] || v.message['default'] || '' );
        } );
        setPreview( 'title', previewValues.title );
    }

    var RENDERERS = {
        MultiLingualText: function( p, box, onChange ) { multiLingual( p, box, onChange, false ); },
        MultiLingualMultiLineText: function( p, box, onChange ) { multiLingual( p, box, onChange, true ); },
        NotificationWeekDays: weekDays,
        NotificationDateRange: function( p, box, onChange ) { range( p, box, onChange, 'date', [ 'startDate', 'endDate' ] ); },
        NotificationTimeRange: function( p, box, onChange ) { range( p, box, onChange, 'time', [ 'startTime', 'endTime' ] ); },
        NotificationTarget: targets,
        'notificationtemplate.preview': preview
    };

    // property = {key, type, label, value, placeholder}; onChange( newValueText ); returns the field element, null for other types
    function render( property, container, onChange )
    {
        if( !RENDERERS[property.type] )
        {
            return null;
        }
        var field = el( 'div', container, 'notification-field notification-field-' + property.type );
        if( property.label )
        {
            el( 'label', field, 'notification-field-label', property.label );
        }
        RENDERERS[property.type]( property, el( 'div', field, 'notification-field-value' ), onChange || function() {} );
        return field;
    }

    return { render: render };
} )();
