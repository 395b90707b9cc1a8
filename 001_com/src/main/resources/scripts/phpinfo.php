<?php
// Prints what the IDE needs to know about this PHP interpreter, as the XML that PhpInfoHandler reads.
function ide_attr($value)
{
    return htmlspecialchars((string)$value, ENT_QUOTES | ENT_XML1, 'UTF-8');
}

echo '<?xml version="1.0"?>', "\n";
echo '<php version="', ide_attr(PHP_VERSION), '" path_separator="', ide_attr(PATH_SEPARATOR), '">', "\n";
$ini = php_ini_loaded_file();
if ($ini !== false) {
    echo '  <path_to_ini path="', ide_attr($ini), '"/>', "\n";
}
$additional = php_ini_scanned_files();
if ($additional !== false && trim($additional) !== '') {
    echo '  <additional_php_ini files="', ide_attr(trim(str_replace("\n", '', $additional))), '"/>', "\n";
}
if (extension_loaded('xdebug')) {
    echo '  <debugger name="xdebug" version="', ide_attr(phpversion('xdebug')), '"/>', "\n";
}
if (extension_loaded('Zend Debugger')) {
    echo '  <debugger name="Zend Debugger" version="', ide_attr(phpversion('Zend Debugger')), '"/>', "\n";
}
if (PHP_SAPI === 'cli') {
    echo '  <php-cli path="', ide_attr(PHP_BINARY), '"/>', "\n";
}
foreach (get_loaded_extensions() as $extension) {
    echo '  <extension name="', ide_attr($extension), '"/>', "\n";
}
foreach (ini_get_all(null, false) as $name => $value) {
    echo '  <configuration_option name="', ide_attr($name), '" global_value="', ide_attr($value), '"/>', "\n";
}
if (defined('HHVM_VERSION')) {
    echo '  <hhvm version="', ide_attr(HHVM_VERSION), '"/>', "\n";
}
echo '</php>', "\n";
